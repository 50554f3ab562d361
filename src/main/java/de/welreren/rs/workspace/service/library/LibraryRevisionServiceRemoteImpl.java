/*
 * Exposes library revisions to remote callers. Each operation delegates to revisionService and
 * wraps the revision it returns in an RSEntityRemote. getRSEntityRemote enriches that wrapper with
 * the owning library, its workspace, the workspace's fonts and the data items behind resource
 * locators. Lock-related calls turn a max-locks-reached failure into a factory-built exception
 * that lists the current lock owners. Collaborators are injected through the setters and must be
 * set before the methods that use them run.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedExceptionFactory;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSFont;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSResourcePreview;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.font.FontService;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryRevisionServiceRemote;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.List;

public class LibraryRevisionServiceRemoteImpl extends RSAbstractService implements LibraryRevisionServiceRemote {

	/**
	 * Key under which getRSEntityRemote stores the workspace fonts, already converted to RSFont.
	 */
	public static final String FONTS_KEY = "fonts";

	/**
	 * Key under which getLocksOwnersAndCheckLocks records a failed lock check instead of throwing
	 * it.
	 */
	private static final String CHECK_LOCKS_EXCEPTION = "check-locks-exception";

	/**
	 * Lower bound, in milliseconds as passed to Thread.sleep, for the pause between lock attempts
	 * in createAndLock and updateAndLock.
	 */
	private static final long MIN_TIMEOUT = 1000;

	/**
	 * Upper bound for that pause; larger requested timeouts are cut down to it.
	 */
	private static final long MAX_TIMEOUT = 10000;

	/**
	 * createAndLock and updateAndLock always make at least this many lock attempts, even when zero
	 * or a negative count is requested.
	 */
	private static final long MIN_TRIES = 1;

	/**
	 * Upper bound for the lock attempts; larger requested counts are cut down to it.
	 */
	private static final long MAX_TRIES = 10;

	private LibraryService libraryService;

	private WorkspaceService workspaceService;

	private LibraryRevisionService revisionService;

	/**
	 * A reader is obtained from this factory for a workspace object and resolves resource locators
	 * into stored items.
	 */
	private DataReaderFactory<StorageItem> dataReaderFactory;

	/**
	 * Builds the exception thrown after a max-locks failure, given the original exception and the
	 * owner list from getLocksOwnersString.
	 */
	private RSMaxLocksNumberReachedExceptionFactory maxLocksReachedExceptionFactory;

	private FontService fontService;

	/**
	 * Builds a preview for every resource of the given revision.
	 */
	private List<RSResourcePreview> getResourcePreviews(RSRevision<RSLibraryContent> aRevision) throws Exception {
		List<RSResourcePreview> previews = new ArrayList<RSResourcePreview>();
		// A revision without content yields an empty list, never null.
		if (aRevision.getContent() != null) {
			for (RSResource<? extends RSResourceContent> next : aRevision.getContent().getResources()) {
				// The revision ID, not the revision object, is passed on, so each preview only
				// records which revision it came from.
				previews.add(getPreview(aRevision.getID(), next));
			}
			return previews;
		}
		return previews;
	}

	/**
	 * Builds a preview with fixed sample properties for the given resource.
	 */
	private RSResourcePreview getPreview(String aRevision, RSResource<? extends RSResourceContent> aResource) {
		RSResourcePreview preview = new RSResourcePreview();
		RSProperties props = new RSProperties();
		RSProperties small = new RSProperties();
		// Every resource gets these same values; only the revision ID and resource name differ
		// between previews.
		small.put("TYPE", "IMAGE");
		small.put("WIDTH", "123");
		small.put("HEIGHT", "456");
		small.put("DATA-LOCATOR", "123456");
		// The sample values sit in a nested properties object under "SMALL", not directly in the
		// preview's properties.
		props.put("SMALL", small);
		preview.setProperties(props);
		preview.setRevision(aRevision);
		preview.setResource(aResource.getName());
		return preview;
	}

	/**
	 * Adds the previews of the revision's resources to aEntity, if there are any.
	 * 
	 * @param <T>
	 *            generic class of aEntity
	 */
	private <T> RSEntityRemote<T> addResourcePreviewObjects(RSEntityRemote<T> aEntity, RSRevision<RSLibraryContent> aRevision, RSWorkspaceObject aWSObject) throws RSException {
		try {
			List<RSResourcePreview> list = getResourcePreviews(aRevision);
			// An empty list adds nothing, so the "resources-preview" key is absent rather than
			// mapped to an empty list.
			if (!list.isEmpty()) {
				aEntity.add("resources-preview", list);
			}
		} catch (RSException e) {
			// RSException is rethrown as is so it is not wrapped twice; any other exception is
			// wrapped with a message.
			throw e;
		} catch (Exception e) {
			throw new RSException("can't get resources' preview", e);
		}

		return aEntity;
	}

	/**
	 * All data items referenced by the resources of aLibraryContent will be read via aWSObject and added as object
	 * references to aEntity
	 * 
	 * @param <T>
	 *            generic class of aEntity
	 */
	private <T> RSEntityRemote<T> addResourceReferenceObjects(RSEntityRemote<T> aEntity, RSLibraryContent aLibraryContent, RSWorkspaceObject aWSObject) throws RSException {
		// add referenced library content objects
		if (aLibraryContent != null) {
			// Binary resources contribute their own data locator; resources with null content or a
			// null locator are skipped.
			List<RSResource<BinaryResourceContent>> binaryResources = aLibraryContent.getBinaryResources();
			for (RSResource<BinaryResourceContent> next : binaryResources) {
				if (next.getContent() != null) {
					String dataLocator = next.getContent().getDataLocator();
					if (dataLocator != null) {
						// add as object reference to aEntity
						Object item = dataReaderFactory.getReader(aWSObject).getItem(dataLocator);
						// The locator string doubles as the key, so the client can look up the
						// item by the locator it finds in the resource.
						aEntity.add(dataLocator, item);
					}
				}
			}
			// physical supplement resource
			List<RSResource<PhysicalSupplementResourceContent>> physicalSRC = aLibraryContent.getPhysicalSupplementResources();

			// Supplement resources contribute the preview locator of their material instead of a
			// data locator; a null material is skipped.
			for (RSResource<PhysicalSupplementResourceContent> next : physicalSRC) {
				if (next.getContent() != null && next.getContent().getMaterial() != null) {
					String dataLocator = next.getContent().getMaterial().getPreviewLocator();
					if (dataLocator != null) {
						// A fresh reader is requested from the factory for each item, always for
						// the same workspace object.
						Object item = dataReaderFactory.getReader(aWSObject).getItem(dataLocator);
						aEntity.add(dataLocator, item);
					}
				}
			}

			// logical supplement resource
			List<RSResource<LogicalSupplementResourceContent>> logicalSRC = aLibraryContent.getLogicalSupplementResources();

			// Logical supplements follow exactly the same rule as the physical ones above.
			for (RSResource<LogicalSupplementResourceContent> next : logicalSRC) {
				if (next.getContent() != null && next.getContent().getMaterial() != null) {
					String dataLocator = next.getContent().getMaterial().getPreviewLocator();
					if (dataLocator != null) {
						Object item = dataReaderFactory.getReader(aWSObject).getItem(dataLocator);
						aEntity.add(dataLocator, item);
					}
				}
			}

			return aEntity;
		}

		return aEntity;
	}

	/**
	 * Returns an {@link RSEntityRemote} for the provided library-revision.
	 * 
	 * @return the entity
	 */
	private RSEntityRemote<RSRevision<RSLibraryContent>> getRSEntityRemote(RSRevision<RSLibraryContent> aRevision) throws RSException {

		RSEntityRemote<RSRevision<RSLibraryContent>> entity = new RSEntityRemote<RSRevision<RSLibraryContent>>();
		entity.setObject(aRevision);
		// A null revision still yields a wrapper, holding a null object and no extras, so getByID
		// on an unknown ID returns an empty entity rather than throwing.
		if (aRevision == null) {
			return entity;
		}

		// handle revision-objects
		String libraryID = aRevision.getDescriptor();
		RSLibrary library = null;
		if (libraryID != null) {
			library = libraryService.getByID(libraryID);
			// The library is added under its ID even when the lookup returned null.
			entity.add(libraryID, library);
			if (library != null) {
				String workspaceID = library.getWorkspace();
				if (workspaceID != null) {
					entity.add(workspaceID, workspaceService.getByID(workspaceID));

					// Fonts are loaded only when both the library and its workspace ID are known,
					// so FONTS_KEY is absent otherwise.
					List<RSWorkspaceFont> fonts = fontService.getByWorkspace(workspaceID);
					List<RSFont> targetFonts = new ArrayList<RSFont>();
					for (RSWorkspaceFont next : fonts) {
						targetFonts.add(next.toRSFont());
					}
					entity.add(FONTS_KEY, targetFonts);

				}
			}
		}

		// handle resources
		if (aRevision.getContent() != null) {
			// The library is the workspace object that data readers resolve locators against; it
			// is null when the descriptor or lookup gave none.
			entity = addResourceReferenceObjects(entity, aRevision.getContent(), library);
		}

		return entity;
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> create(RSRevision<RSLibraryContent> aRevision) throws RSException {

		// The revision returned by the service is wrapped, not the one passed in, so
		// server-assigned values reach the caller.
		return getRSEntityRemote(revisionService.create(aRevision));
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> createAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException {
		return getRSEntityRemote(revisionService.createAndAccept(aRevision));
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> copy(String aID, String aVersion) throws RSException {
		return getRSEntityRemote(revisionService.copy(aID, aVersion));
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> update(RSRevision<RSLibraryContent> aRevision) throws RSException {

		try {
			// The locked update is tried first; a lock service failure falls back to a plain
			// update of the same revision.
			return getRSEntityRemote(revisionService.updateLocked(aRevision));
		} catch (RSLockServiceException e) {
			try {
				return getRSEntityRemote(revisionService.update(aRevision));
			} catch (RSMaxLocksNumberReachedException ex) {
				// Owners are fetched only after the failure, so the message names whoever holds
				// locks at that moment.
				List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
				throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
			}
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> updateAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException {
		try {
			// Same locked-then-plain fallback as update, using the accepting variants.
			return getRSEntityRemote(revisionService.updateLockedAndAccept(aRevision));
		} catch (RSLockServiceException e) {
			try {
				return getRSEntityRemote(revisionService.updateAndAccept(aRevision));
			} catch (RSMaxLocksNumberReachedException ex) {
				List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
				throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
			}
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> createAndLock(RSRevision<RSLibraryContent> aRevision, long aTriesNumber, long aTimeout) throws RSException {

		// The revision is created before any lock attempt, so it still exists when all attempts
		// fail and the thrown exception names its ID.
		RSEntityRemote<RSRevision<RSLibraryContent>> createdEntity = create(aRevision);

		// Clamping examples: a timeout of 500 becomes 1000 and 20000 becomes 10000; a try count of
		// 0 becomes 1 and 25 becomes 10.
		long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT : aTimeout;
		timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT : timeout;
		long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES : aTriesNumber;
		tries = tries > MAX_TRIES ? MAX_TRIES : tries;

		// Any exception from lock counts as a failed attempt. The pause happens only between
		// attempts, so 3 tries at 2000 ms wait at most 4000 ms in total.
		for (int i = 0; i < tries; i++) {

			try {
				return lock(createdEntity.getObject().getID());
			} catch (Exception e) {
				if (i + 1 < tries) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored and retrying stops, which leads to the
						// exception below.
						Thread.currentThread().interrupt();
						break;
					}
				}

			}
		}
		// Reached when every attempt failed or the wait was interrupted; the last lock failure
		// itself is not attached.
		throw new RSLockServiceException("cannot lock library-revision after create[{{rev}}]").code("rs.library-revision.lock-after-create").add("rev", createdEntity.getObject().getID());
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> updateAndLock(RSRevision<RSLibraryContent> aRevision, long aTriesNumber, long aTimeout) throws RSException {

		// The entity returned by update is discarded; the caller receives the entity produced by
		// lock.
		update(aRevision);

		long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT : aTimeout;
		timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT : timeout;
		long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES : aTriesNumber;
		tries = tries > MAX_TRIES ? MAX_TRIES : tries;

		for (int i = 0; i < tries; i++) {

			try {
				// Locks by the ID of the passed revision, using the same clamped retry loop as
				// createAndLock.
				return lock(aRevision.getID());
			} catch (Exception e) {
				if (i + 1 < tries) {
					try {
						Thread.sleep(timeout);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				}

			}
		}
		throw new RSLockServiceException("cannot lock library-revision after update[{{rev}}]").code("rs.library-revision.lock-after-update").add("rev", aRevision.getID());
	}

	/**
	 * builds a comma-separated list of the given owners
	 */
	private String getLocksOwnersString(List<String> aLocksOwners) {
		StringBuffer locksOwnersString = new StringBuffer();
		for (String next : aLocksOwners) {
			// Example: ["a", "b"] builds "a, b, ", and the trailing separator is then cut to give
			// "a, b".
			locksOwnersString.append(next + ", ");
		}
		// An empty list leaves the buffer empty, so nothing is deleted and "" is returned.
		if (locksOwnersString.length() >= 2) {
			locksOwnersString.delete(locksOwnersString.length() - 2, locksOwnersString.length());
		}
		return locksOwnersString.toString();
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> setRevisionStatus(String aID, RSRevisionStatus aStatus) throws RSException {
		try {
			// Switching on a null status throws NullPointerException before any service call.
			switch (aStatus) {
			case EDIT:
				return getRSEntityRemote(revisionService.switchToEdit(aID));
			case TEST:
				return getRSEntityRemote(revisionService.switchToTest(aID));
			case ACCEPTED:
				return getRSEntityRemote(revisionService.switchToAccepted(aID));
			case REJECTED:
				return getRSEntityRemote(revisionService.switchToRejected(aID));
			case DEPRECATED:
				return (getRSEntityRemote(revisionService.switchToDeprecated(aID)));
			default:
				// Any status value without a case above is rejected with an RSException.
				throw new RSException("illegal status[" + aStatus + "] change for library-revision[" + aID + "]");
			}
		} catch (RSMaxLocksNumberReachedException e) {
			List<String> locksOwners = revisionService.getLocksOwners(aID);
			throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> quickAccept(String aID) throws RSException {
		try {
			// Same max-locks translation as setRevisionStatus, for the quick accept path.
			return getRSEntityRemote(revisionService.quickAccept(aID));
		} catch (RSMaxLocksNumberReachedException e) {
			List<String> locksOwners = revisionService.getLocksOwners(aID);
			throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
		try {
			// activate and deactivate end here when a phase change is needed, so they get the same
			// max-locks translation.
			return getRSEntityRemote(revisionService.switchToLifecyclePhase(aID, aPhase));
		} catch (RSMaxLocksNumberReachedException e) {
			List<String> locksOwners = revisionService.getLocksOwners(aID);
			throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> activate(String aID) throws RSException {

		RSRevision<RSLibraryContent> revision = revisionService.getByID(aID);

		// Unlike getByID, an unknown ID is an error here rather than an empty entity.
		if (revision == null) {
			throw new RSException("unknown library-revision[" + aID + "]");
		}

		// nothing to do here
		if (RSLifecyclePhase.ACTIVE.equals(revision.getPhase())) {
			// The current revision is wrapped and returned without calling switchToLifecyclePhase.
			return getRSEntityRemote(revision);
		}

		return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> deactivate(String aID) throws RSException {

		RSRevision<RSLibraryContent> revision = revisionService.getByID(aID);

		if (revision == null) {
			throw new RSException("unknown library-revision[" + aID + "]");
		}

		// nothing to do here
		if (RSLifecyclePhase.INACTIVE.equals(revision.getPhase())) {
			// Mirrors activate: an already inactive revision is returned unchanged.
			return getRSEntityRemote(revision);
		}

		return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> getByID(String aID) throws RSException {
		return getRSEntityRemote(revisionService.getByID(aID));
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> releaseLocksAndGetByID(String aID, List<String> aLocks) throws RSException {
		// Locks are released before the revision is reloaded, so the returned entity comes from a
		// read made after the release.
		revisionService.releaseLocks(aID, aLocks);
		return getRSEntityRemote(revisionService.getByID(aID));

	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> lock(String aID) throws RSException {
		try {
			// The true flag is passed on to the service as given; a max-locks failure becomes the
			// owner-listing exception.
			return getRSEntityRemote(revisionService.lock(aID, true));
		} catch (RSMaxLocksNumberReachedException e) {
			List<String> locksOwners = revisionService.getLocksOwners(aID);
			throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
		}
	}

	@Override
	public RSEntityRemote<RSRevision<RSLibraryContent>> relock(RSRevision<RSLibraryContent> aRevision) throws RSException {
		try {
			// Wrapped with RSEntityRemote.create rather than getRSEntityRemote, so no library,
			// workspace, fonts or data items are attached.
			return RSEntityRemote.create(revisionService.relock(aRevision, true));
		} catch (RSMaxLocksNumberReachedException e) {
			List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
			throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
		}
	}

	@Override
	public void protractLocks(String aID, List<String> aLocks) throws RSException {
		revisionService.protractLocks(aID, aLocks);
	}

	@Override
	public void checkLocks(String aID, List<String> aLocks) throws RSException {
		revisionService.checkLocks(aID, aLocks);
	}

	@Override
	public void releaseLocks(String aID, List<String> aLocks) throws RSException {
		revisionService.releaseLocks(aID, aLocks);
	}

	@Override
	public RSEntityRemote<List<String>> getLocksOwners(String aID) throws RSException {
		// Only the owner list is wrapped; no lock check is made here.
		return RSEntityRemote.create(revisionService.getLocksOwners(aID));
	}

	@Override
	public RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aID, List<String> aLocks) throws RSException {
		RSEntityRemote<List<String>> result = new RSEntityRemote<List<String>>();
		// A null lock list skips the check, so the result then carries only the owners.
		if (aLocks != null) {
			try {
				checkLocks(aID, aLocks);
			} catch (RSException e) {
				// A failed check is stored in the result instead of thrown, so the caller still
				// receives the owner list alongside the error.
				result.add(CHECK_LOCKS_EXCEPTION, e);
			}
		}
		result.setObject(revisionService.getLocksOwners(aID));
		return result;
	}

	@Override
	public RSEntityRemote<List<RSRevision<RSLibraryContent>>> getByLibrary(String aLibrary) throws RSException {

		RSEntityRemote<List<RSRevision<RSLibraryContent>>> entity = new RSEntityRemote<List<RSRevision<RSLibraryContent>>>();
		// Only revisions in the active phases are returned.
		List<RSRevision<RSLibraryContent>> revisions = revisionService.getByLibraryAndPhases(aLibrary, RSLifecyclePhase.ACTIVE_PHASES);
		entity.setObject(revisions);

		// handle library-objects
		RSLibrary library = null;

		// Library and workspace are looked up only when at least one revision exists; fonts are
		// never attached here, unlike getRSEntityRemote.
		if (revisions.size() > 0) {
			library = libraryService.getByID(aLibrary);
			entity.add(aLibrary, library);
			if (library != null) {
				String workspaceID = library.getWorkspace();
				if (workspaceID != null) {
					entity.add(workspaceID, workspaceService.getByID(workspaceID));
				}
			}
		}

		// handle resources
		for (RSRevision<RSLibraryContent> next : revisions) {
			if (next.getContent() != null) {
				// Data items from all revisions are collected into the one entity, each resolved
				// against the same library.
				entity = addResourceReferenceObjects(entity, next.getContent(), library);
			}
		}

		return entity;
	}

	@Override
	public RSEntityRemote<List<RSResource<? extends RSResourceContent>>> importResources(String aDataLocator) throws RSException {
		RSEntityRemote<List<RSResource<? extends RSResourceContent>>> entity = new RSEntityRemote<List<RSResource<? extends RSResourceContent>>>();
		// The imported resources are wrapped without any referenced data items.
		List<RSResource<? extends RSResourceContent>> resources = revisionService.importResources(aDataLocator);
		entity.setObject(resources);
		return entity;
	}

	/**
	 * Plain injection setter with no null check; a missing library service fails only when a
	 * method first looks up a library.
	 */
	public void setLibraryService(LibraryService aLibraryService) {
		libraryService = aLibraryService;
	}

	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}

	public void setRevisionService(LibraryRevisionService aRevisionService) {
		revisionService = aRevisionService;
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		dataReaderFactory = aDataReaderFactory;
	}

	public void setMaxLocksReachedExceptionFactory(RSMaxLocksNumberReachedExceptionFactory aMaxLocksReachedExceptionFactory) {
		maxLocksReachedExceptionFactory = aMaxLocksReachedExceptionFactory;
	}

	public void setFontService(FontService aFontService) {
		fontService = aFontService;
	}

}
