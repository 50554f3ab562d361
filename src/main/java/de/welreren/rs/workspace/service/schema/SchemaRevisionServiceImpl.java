/*
 * Manages schema revisions: creating, copying, editing, moving them through review statuses and
 * lifecycle phases, deleting them, and finding them by schema or by the txform and library
 * revisions they reference. Writing methods take exclusive locks in one fixed relative order:
 * txform revisions, library revisions, schemas, schema revisions, then production bundles where
 * needed. They load the revision from SchemaRevisionDAO, check the status or phase workflow,
 * validate through a SchemaContext and the RSValidator, write through the DAO and add a protocol
 * record. A hook registered on the transaction fires the created, updated or deleted event only
 * after commit. Moving to TEST creates a production bundle and stores its ID in the revision's
 * properties; later accept and reject calls check or clear that link, and the and-test variants
 * reach TEST by walking a workflow path through the statesToCalls map.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.RSLockableService;
import de.welreren.rs.workspace.service.schema.context.SchemaContext;
import de.welreren.rs.workspace.service.schema.util.SchemaRevisionMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Public methods run in a SERIALIZABLE transaction that joins an existing one or opens one, and a
 * thrown RSException rolls it back; the read methods below override this with read-only
 * transactions of the same isolation.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class SchemaRevisionServiceImpl extends RSLockableService<RSRevision<RSSchemaContent>> implements SchemaRevisionService {
	/**
	 * Longest allowed version string, checked in validate; the same number also sets the length of
	 * the description excerpt shown in the too-long-description error.
	 */
	private static final int VERSION_MAX_LENGTH = 100;
	/**
	 * Longest allowed description, checked in validate before the full validator runs.
	 */
	private static final int DESCRIPTION_MAX_LENGTH = 8000;
	private SchemaService schemaService;
	private SchemaRevisionDAO schemaRevisionDAO;
	private SystemService systemService;
	/**
	 * Allowed moves between revision statuses: the switch methods ask it for direct transitions,
	 * and the and-test methods ask it for shortest paths toward TEST.
	 */
	private RSWorkFlow<RSRevisionStatus> workFlow;
	/**
	 * Allowed moves between lifecycle phases; switchToLifecyclePhase is the only method that
	 * consults it, and it accepts only direct transitions.
	 */
	private RSWorkFlow<RSLifecyclePhase> phaseWorkFlow;
	private ProductionBundleService productionBundleService;
	private TXFormRevisionService txformRevisionService;
	private LibraryRevisionService libraryRevisionService;
	private RSValidator validator;
	private ProtocolWriter protocolWriter;
	private JobService jobService;

    /**
     * Fills statesToCalls so one workflow step toward a status can be run by revision ID. REJECTED
     * and ACCEPTED map to the design-side switches, so a path step to ACCEPTED succeeds only from
     * DEPRECATED, and a step to REJECTED needs a linked production bundle. The map is already
     * non-null here because Java runs field initializers before the constructor body, even though
     * the field is declared further down.
     */
    public SchemaRevisionServiceImpl() {
    	statesToCalls.put(
    			RSRevisionStatus.EDIT, 
    			new RSCallable<String, RSRevision<RSSchemaContent>>() {
					@Override
					public RSRevision<RSSchemaContent> call(String aID) throws RSException {
						return switchToEdit(aID);
					}});
    	statesToCalls.put(
    			RSRevisionStatus.REJECTED, 
    			new RSCallable<String, RSRevision<RSSchemaContent>>() {
					@Override
					public RSRevision<RSSchemaContent> call(String aID) throws RSException {
						return switchToRejectedByDesign(aID);
					}});
    	statesToCalls.put(
    			RSRevisionStatus.TEST, 
    			new RSCallable<String, RSRevision<RSSchemaContent>>() {
					@Override
					public RSRevision<RSSchemaContent> call(String aID) throws RSException {
						return switchToTest(aID);
					}});
    	statesToCalls.put(
    			RSRevisionStatus.ACCEPTED, 
    			new RSCallable<String, RSRevision<RSSchemaContent>>() {
					@Override
					public RSRevision<RSSchemaContent> call(String aID) throws RSException {
						return switchToAcceptedByDesign(aID);
					}});
    	statesToCalls.put(
    			RSRevisionStatus.DEPRECATED, 
    			new RSCallable<String, RSRevision<RSSchemaContent>>() {
					@Override
					public RSRevision<RSSchemaContent> call(String aID) throws RSException {
						return switchToDeprecated(aID);
					}});
	}
    /**
     * Target status to switch method, with five entries set in the constructor: EDIT, REJECTED,
     * TEST, ACCEPTED and DEPRECATED. The and-test methods look up each status on a workflow path
     * here.
     */
    private final Map<RSRevisionStatus, RSCallable<String, RSRevision<RSSchemaContent>>> statesToCalls = 
    		new HashMap<RSRevisionStatus, RSCallable<String,RSRevision<RSSchemaContent>>>();
	
	// lifecycle-methods
	@Override
	public void start() throws Exception {
		// The migration utility runs before super.start(), so it has finished before the base
		// class's start logic runs, and an exception from it stops start before that logic.
		new SchemaRevisionMigrationUtil(schemaRevisionDAO, txManager).migrateTo16();
		super.start();
	}

	@Override
	protected EntityDAO<RSRevision<RSSchemaContent>> getEntityDAO() {
		// Hands the lockable base class schemaRevisionDAO as the DAO for this entity type.
		return schemaRevisionDAO;
	}

	// protocol-methods
	private RSProtocolRecord getProtocolRecord(RSRevision<RSSchemaContent> aRevision, String aAction, String aMessage) throws RSException {
		// Builds the record the other overloads share: scope SCHEMA-REVISION, the revision ID as
		// object, and the workspace of the parent schema. The schema named by the revision's
		// descriptor must therefore still exist, or RSUnknownEntityException is thrown before
		// anything reaches the protocol.
		RSProtocolRecord record = new RSProtocolRecord();
		record.setAction(aAction);
		record.setScope("SCHEMA-REVISION");
		record.setObject(aRevision.getID());
		RSSchema schema = schemaService.getByID(aRevision.getDescriptor());
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aRevision.getDescriptor());
		}
		record.setWorkspace(schema.getWorkspace());
		record.setMessage(aMessage);
		return record;
	}
	private RSProtocolRecord getProtocolRecord(RSRevision<RSSchemaContent> aRevision, RSRevisionStatus aFrom, RSRevisionStatus aTo) throws RSException {
		// Status changes are recorded as action UPDATE, with a message of the form STATUS: <from>
		// -> <to> built from the two statuses' string forms.
		return getProtocolRecord(aRevision, "UPDATE", new StringBuilder("STATUS: ").append(aFrom).append(" -> ").append(aTo).toString());
	}
	private RSProtocolRecord getProtocolRecord(RSRevision<RSSchemaContent> aRevision, RSLifecyclePhase aFrom, RSLifecyclePhase aTo) throws RSException {
		// Phase changes use their own action PHASE-CHANGE, so they can be told apart from status
		// changes, and a message of the form PHASE: <from> -> <to>.
		return getProtocolRecord(aRevision, "PHASE-CHANGE", new StringBuilder("PHASE: ").append(aFrom).append(" -> ").append(aTo).toString());
	}
	private RSProtocolRecord getProtocolRecord(RSRevision<RSSchemaContent> aRevision, String aAction) throws RSException {
		// Record with a null message, used for the plain CREATE, UPDATE and DELETE actions.
		return getProtocolRecord(aRevision, aAction, null);
	}
	
	// create, create + test
	@Override
	public RSRevision<RSSchemaContent> create(RSRevision<RSSchemaContent> aRevision) throws RSException {
		try {
			// Null input is rejected with a coded error before any lock is taken.
			if (aRevision == null) {
				throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
			}
			// lock for create
			txformRevisionService.getExclusiveLock();
			// This relative order of exclusive locks is kept by every locking method in this
			// class. A shared order is what keeps two of these calls from each holding a lock that
			// the other is waiting for.
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			
			// create object
			final RSRevision<RSSchemaContent> revision = new RSRevision<RSSchemaContent>();
			// A fresh object is built instead of inserting the caller's. The ID from
			// systemService, status EDIT and phase ACTIVE are forced, and locks are not taken from
			// the input, so a caller cannot preset any of them.
			revision.init();
			revision.setID(systemService.getNextID());
			revision.setDescriptor(aRevision.getDescriptor());
			revision.setVersion(aRevision.getVersion());
			revision.setDescription(aRevision.getDescription());
			revision.setStatus(RSRevisionStatus.EDIT);
			revision.setPhase(RSLifecyclePhase.ACTIVE);
			revision.setProperties(aRevision.getProperties());
			revision.setContent(aRevision.getContent());
			// The content passes through RSSchemaContent.migrateLists, as it does in copy,
			// updateLoaded and the read methods, so it is in the same list form wherever this
			// class hands it out.
			revision.setContent(RSSchemaContent.migrateLists(revision.getContent()));
			
			// validate and write
			validateBeforeCreate(revision);
			schemaRevisionDAO.insert(revision);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(revision, "CREATE"));

			// upon commit fire-create
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// registerSynchronization throws IllegalStateException when no synchronization is
			// active, hence the guard. Without an active synchronization the created event is
			// simply not fired.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aStatus) {
				        // afterCompletion also runs after a rollback, so this status check keeps
				        // listeners from hearing about a revision that was never stored.
				        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(revision).append("] created").toString());
				        	fireCreated(revision);
				        }
				    }
				});
			}
			
			// The returned object carries the generated ID, which callers such as createAndTest
			// use for follow-up calls.
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			// Any other Throwable, runtime errors included, is wrapped in an RSException, which
			// the class-level rollbackFor rolls back. Most methods here end with this same pair of
			// catches.
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> createAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException {
		try {
			// lock for create + test
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			// The locks are taken here as well as inside create and each switch method, so the
			// whole create-then-switch sequence runs under them.
			schemaRevisionDAO.getExclusiveLock();
			
			// create
			RSRevision<RSSchemaContent> revision = create(aRevision);
			
			// switch to test
			List<RSRevisionStatus> states = null;
			try {
				// The path starts at the revision's current status, which is always EDIT right
				// after create. Index 0 is skipped and each later status is applied by its switch
				// method; for a path EDIT, TEST the loop makes one call, to switchToTest.
				states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.TEST);
				// A path of fewer than two states would leave nothing to switch, so it is treated
				// as an internal error.
				if (states == null || states.size() < 2) {
					throw new RuntimeException("internal error : at least two states expected");
				}
			} catch (Exception e) {
				// Any failure while computing the path, including the size check above, is
				// replaced by an internal-error message naming both statuses. The outer catch then
				// wraps that message in an RSException.
				throw new RuntimeException(new StringBuilder("internal error : could not calculate transition from[").append(revision.getStatus().toString()).append(
						"] to[").append(RSRevisionStatus.TEST.toString()).append("]").toString());
			}
			for (int i=1; i<states.size(); i++) {
				// Each switch reloads the revision by ID, so every step sees what the previous
				// step stored. The step to TEST is the one that creates the production bundle.
				revision = statesToCalls.get(states.get(i)).call(revision.getID());
			}
			
			// done
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> copy(String aID, String aVersion) throws RSException {
		try {
			// lock for copy
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			
			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// create object
			final RSRevision<RSSchemaContent> revision = new RSRevision<RSSchemaContent>();
			revision.init();
			revision.setID(systemService.getNextID());
			revision.setDescriptor(loaded.getDescriptor());
			// Only the version comes from the caller. It must differ from every version stored for
			// this schema, active or not, or validateBeforeCreate rejects the copy.
			revision.setVersion(aVersion);
			revision.setDescription(loaded.getDescription());
			revision.setStatus(RSRevisionStatus.EDIT);
			revision.setPhase(RSLifecyclePhase.ACTIVE);
			RSProperties p = new RSProperties();
			p.putAll(loaded.getProperties());
			// The copy starts without the source's production-bundle link, so it has no bundle
			// until its own switch to TEST creates one.
			p.remove(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			revision.setProperties(p);
			// Content comes from the source and goes through migrateLists; locks, status and phase
			// are not carried over.
			revision.setContent(loaded.getContent());
			revision.setContent(RSSchemaContent.migrateLists(revision.getContent()));
			
			// validate and write
			validateBeforeCreate(revision);
			schemaRevisionDAO.insert(revision);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(revision, "CREATE"));

			// upon commit fire-create
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aStatus) {
				        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(revision).append("] created as copy of revision[").append(loaded).append("]").toString());
				        	fireCreated(revision);
				        }
				    }
				});
			}
			
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	// lifecycle-update
	@Override
	public RSRevision<RSSchemaContent> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
		try {
			// lock for lifecycle update
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			// Production bundles are locked as well, because activation looks up the revision's
			// target bundle.
			productionBundleService.getExclusiveLock();
			
			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// check workflow
			final RSLifecyclePhase loadedPhase = loaded.getPhase();
			// Only a direct phase transition is allowed here; unlike the and-test methods, no path
			// is walked.
			if (!phaseWorkFlow.existsDirectTransition(loadedPhase, aPhase)) {
				throw new RSLifecyclePhaseChangeException("schema-revision", loaded.getID(), loadedPhase, aPhase);
			}
			
			// if activate -> parent schema must be active and target-production-bundle must not be unknown
			if (RSLifecyclePhase.ACTIVE.equals(aPhase)) {
				// Activation also needs the parent schema to exist and be ACTIVE, so a revision
				// cannot become active under an inactive schema.
				RSSchema schema = schemaService.getByID(loaded.getDescriptor());
				if (schema == null) {
					throw new RSUnknownEntityException("schema", loaded.getDescriptor());
				}
				if (!RSLifecyclePhase.ACTIVE.equals(schema.getPhase())) {
					RSException e = new RSException("schema-revision[{{id}}] belongs to inactive schema[{{schema}}] -> can't switch lifecycle-phase to active");
					e.code("rs.schema-revision.invalid-lifecyclephase-change.inactive-parent");
					e.add("id", loaded.getID());
					e.add("schema", loaded.getDescriptor());
					throw e;
				}
				// A revision that never reached TEST has no bundle property and passes. One with
				// the property needs that bundle to still exist.
				String productionBundleID = loaded.getProperty(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
				if (productionBundleID != null) {
					RSProductionBundle productionBundle = productionBundleService.getByID(productionBundleID);
					if (productionBundle == null) {
						RSException e = new RSException("schema-revision[{{id}}] has unknown target-production-bundle[{{pb}}] -> can't switch lifecycle-phase to active");
						e.code("rs.schema-revision.invalid-lifecyclephase-change.unknown-target-production-bundle");
						e.add("id", loaded.getID());
						e.add("pb", productionBundleID);
						throw e;
					}
				}
			}
			
			// update
			trimLocks(loaded);
			acquireLocks(loaded);
			loaded.setPhase(aPhase);
			loaded.touch();
			releaseAllLocks(loaded);
			// Unlike validateBeforeUpdate, this validator does not require phase ACTIVE, so a
			// revision can be moved to INACTIVE. It checks no referenced revision's phase either.
			validateBeforeLifecyclePhaseSwitch(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedPhase, aPhase));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aStatus) {
				        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	// loadedPhase was captured before setPhase, so the log names both the
				        	// old phase and the new one.
				        	log.info(new StringBuilder("schema-revision[").append(loaded)
				        			.append("] lifecycle phase updated ").append(loadedPhase).append(" -> ").append(aPhase).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	// update methods
	private RSCallable<RSRevision<RSSchemaContent>, Void> getEmptyRSCallable() {
		// No-op hook for the and-test overloads that take no callable.
		return new RSCallable<RSRevision<RSSchemaContent>, Void>() {
			@Override
			public Void call(RSRevision<RSSchemaContent> aA) throws RSException {
				return null;
			}			
		};
	}
	/**
	 * Shared edit step of update, updateLocked and the and-test variants. The caller has already
	 * loaded the revision and arranged its locks, and aUpdate must carry non-null content, because
	 * its txform reference and library list are read unconditionally.
	 */
	private RSRevision<RSSchemaContent> updateLoaded(final RSRevision<RSSchemaContent> aLoaded, RSRevision<RSSchemaContent> aUpdate) throws RSException {
		try {
			// handle locks
			protractLocks(aLoaded, aUpdate.getLocks());

			// status
			if (!RSRevisionStatus.EDIT.equals(aLoaded.getStatus())) {
				// Edits are allowed only in status EDIT. Any other status fails here, after the
				// locks have already been protracted.
				RSException e = new RSException("can not update schema-revision[{{rev}}] in status[{{status}}]");
				e.code("rs.schema-revision.invalid-update-status");
				e.add("rev", aLoaded.toString());
				e.add("status", aLoaded.getStatus().toString());
				throw e;
			}
			
			// update internals
			aLoaded.touch();
			// The caller's properties are passed to addProperties without the production-bundle
			// key, so an edit cannot link the revision to a bundle or unlink it.
			RSProperties p = new RSProperties();
			p.putAll(aUpdate.getProperties());
			p.remove(RSSchemaContent.PRODUCTION_BUNDLE_KEY); // must not be overwriten by property ..
			aLoaded.addProperties(p);
			aLoaded.setDescription(aUpdate.getDescription());
			// Computed before setContent below replaces the stored content. It is true when the
			// update names a different txform revision or drops one: t1 to t2 is true, t1 to none
			// is true, none to t1 is true, none to none is false.
			boolean isChangedTXFormRevision = 
					(aUpdate.getContent().getTxformRevision() != null && !aUpdate.getContent().getTxformRevision().equals(aLoaded.getContent().getTxformRevision()))
					|| (aUpdate.getContent().getTxformRevision() == null && aLoaded.getContent().getTxformRevision() != null);
			// Library revisions present in the update but not in the stored content; stored [a]
			// and update [a, b, c] give [b, c]. Removed entries are not tracked.
			List<String> addedLibraryRevisions = new ArrayList<String>(aUpdate.getContent().getLibraryRevisions());
			addedLibraryRevisions.removeAll(aLoaded.getContent().getLibraryRevisions());
			// Must come after the two comparisons above, because both read the stored content that
			// this line replaces.
			aLoaded.setContent(aUpdate.getContent());
			aLoaded.setContent(RSSchemaContent.migrateLists(aLoaded.getContent()));
			
			// relase locks
			releaseAllLocks(aLoaded);
			
			// validate + update
			validateBeforeUpdate(aLoaded, isChangedTXFormRevision, addedLibraryRevisions);
			// The validation just run requires ACTIVE only for a changed txform revision and for
			// newly added library revisions. A revision therefore stays editable after one of its
			// existing references has been deactivated.
			schemaRevisionDAO.update(aLoaded);

			// write protocol
			protocolWriter.write(getProtocolRecord(aLoaded, "UPDATE"));

			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aStatus) {
				        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(aLoaded).append("] updated").toString());
				        	fireUpdated(aLoaded);
				        }
				    }
				});
			}

			// The result is the loaded object, carrying merged properties and validation messages,
			// not the caller's input.
			return aLoaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> update(final RSRevision<RSSchemaContent> aRevision) throws RSException {
		try {
			// Null is rejected before any locking, just as in create.
			if (aRevision == null) {
				throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
			}
			// lock for update
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aRevision.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aRevision.getID());
			}
			
			// check before
			checkConcurrentModification(loaded, aRevision);

			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			// The freshly acquired lock list is copied onto the input, so updateLoaded passes
			// these locks to protractLocks rather than whatever the caller sent.
			aRevision.setLocks(loaded.getLocks());
			
			// update
			return updateLoaded(loaded, aRevision);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> updateLocked(final RSRevision<RSSchemaContent> aRevision) throws RSException {
		try {
			if (aRevision == null) {
				throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
			}
			// lock for update functionality
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aRevision.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aRevision.getID());
			}
			
			// update
			return updateLoaded(loaded, aRevision);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> updateAndTest(final RSRevision<RSSchemaContent> aRevision) throws RSException {
		// Delegates with a no-op callable.
		return updateAndTest(aRevision, getEmptyRSCallable());
	}
	@Override
	public RSRevision<RSSchemaContent> updateAndTest(final RSRevision<RSSchemaContent> aRevision, final RSCallable<RSRevision<RSSchemaContent>, Void> aCallable) throws RSException {
		try {
			// lock for update-and-test
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			// Production bundles are locked because the switch to TEST at the end creates one.
			productionBundleService.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aRevision.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aRevision.getID());
			}
			
			// callable
			aCallable.call(loaded);
			
			// check before
			checkConcurrentModification(loaded, aRevision);
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			// As in update, updateLoaded then protracts the locks just acquired.
			aRevision.setLocks(loaded.getLocks());
			
			// update
			RSRevision<RSSchemaContent> revision = updateLoaded(loaded, aRevision);
			
			// switch to test
			List<RSRevisionStatus> states = null;
			try {
				// updateLoaded rejects any status other than EDIT, so the path here always starts
				// from EDIT.
				states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.TEST);
				if (states == null || states.size() < 2) {
					throw new RuntimeException("internal error : at least two states expected");
				}
			} catch (Exception e) {
				// Here a failed path computation surfaces directly as an RSException carrying the
				// current status.
				throw new RSException(new StringBuilder("not possible to set to accepted from actual state[").append(revision.getStatus().toString()).append("]").toString());
			}
			for (int i=1; i<states.size(); i++) {
				// Same step loop as createAndTest: each status after the first is applied by
				// reloading the revision by ID.
				revision = statesToCalls.get(states.get(i)).call(revision.getID());
			}
			
			// done
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> updateLockedAndTest(final RSRevision<RSSchemaContent> aRevision) throws RSException {
		// Delegates with a no-op callable.
		return updateLockedAndTest(aRevision, getEmptyRSCallable());
	}
	@Override
	public RSRevision<RSSchemaContent> updateLockedAndTest(final RSRevision<RSSchemaContent> aRevision, final RSCallable<RSRevision<RSSchemaContent>, Void> aCallable) throws RSException {
		try {
			// lock for updateLocked-and-test
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			productionBundleService.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aRevision.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aRevision.getID());
			}
			
			// callable
			aCallable.call(loaded);
			
			// update
			RSRevision<RSSchemaContent> revision = updateLoaded(loaded, aRevision);
			
			// switch to test
			List<RSRevisionStatus> states = null;
			try {
				states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.TEST);
				if (states == null || states.size() < 2) {
					throw new RuntimeException("internal error : at least two states expected");
				}
			} catch (Exception e) {
				throw new RSException(new StringBuilder("not possible to set to accepted from actual state[").append(revision.getStatus().toString()).append("]").toString());
			}
			for (int i=1; i<states.size(); i++) {
				// Walks the same path-to-TEST loop as the other and-test methods.
				revision = statesToCalls.get(states.get(i)).call(revision.getID());
			}
			
			// done
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	// lock utilities
	@Override
	public void protractLocks(String aID, List<String> aLocks) throws RSException {
		// Delegates to the base class without taking any of the service-wide exclusive locks.
		doProtractLocks(aID, aLocks);
	}
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public void checkLocks(String aID, List<String> aLocks) throws RSException {
		// Runs in a read-only transaction, as set by the annotation, because checking changes
		// nothing.
		doCheckLocks(aID, aLocks);
	}
	@Override
	public RSRevision<RSSchemaContent> releaseLocks(String aID, List<String> aLocks) throws RSException {
		// lock for releaseLocks
		txformRevisionService.getExclusiveLock();
		libraryRevisionService.getExclusiveLock();
		schemaService.getExclusiveLock();

		// Only the first three service locks are taken here, not the schema-revision DAO lock,
		// before the base class releases the locks.
		return doReleaseLocks(aID,  aLocks);
	}
	@Override
	protected String buildResourceID(String aID) {
		// Prefixes the ID with s-r:, so ID 42 becomes s-r:42.
		return new StringBuilder("s-r:").append(aID).toString();
	}
	@Override
	protected String getEntityTag() {
		return "schema-revision";
	}
	@Override
	public List<String> getLocksOwners(String aID) throws RSException {
		return doGetLocksOwners(aID);
	}

	// switch status
	public RSRevision<RSSchemaContent> switchToAcceptedByProduction(String aID, final String aProductionBundle) throws RSException {
		// Production-side acceptance. The workflow must allow the move to ACCEPTED, the revision
		// must be in TEST, and it must be linked to exactly the bundle named by aProductionBundle.
		// The link stays in place afterwards.
		try {
			// lock for production
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.ACCEPTED;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// check source status
			if (!RSRevisionStatus.TEST.equals(loadedStatus)) {
				// On top of the workflow rule, production may accept only from TEST, while
				// design-side acceptance is limited to DEPRECATED.
				RSException e = new RSException("can not set schema-revision to ACCEPTED from production in status[{{status}}]");
				e.code("rs.schema-revision.invalid-status-change.accepted-from-production");
				e.add("status", loadedStatus.toString());
				throw e;
			}
			
			// check target-bundle-id
			final String productionBundleID = loaded.getProperties().getProperty(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			if (!aProductionBundle.equals(productionBundleID)) {
				throw new RSException(new StringBuilder("schema-revision[").append(aID).append("] mapped to production-bundle[").append(productionBundleID)
						.append("] but called with [").append(aProductionBundle).append("]").toString());
			}
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			// This validateBeforeUpdate overload skips the phase checks on referenced revisions,
			// but it still requires the revision itself to be ACTIVE.
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	// loadedStatus and newStatus are fixed before the change, so the log
				        	// shows the actual move.
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	public RSRevision<RSSchemaContent> switchToAcceptedByDesign(String aID) throws RSException {
		// Design-side acceptance, also reached through statesToCalls. It accepts only a DEPRECATED
		// revision, bringing it back to ACCEPTED, and leaves the bundle property untouched.
		try {
			// lock for design
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.ACCEPTED;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// check source status
			if (!RSRevisionStatus.DEPRECATED.equals(loadedStatus)) {
				// A workflow path step to ACCEPTED from any other status, such as TEST, fails
				// here.
				RSException e = new RSException("can not set schema-revision to ACCEPTED from design in status[{{status}}]");
				e.code("rs.schema-revision.invalid-status-change.accepted-from-design");
				e.add("status", loadedStatus.toString());
				throw e;
			}
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> switchToDeprecated(String aID) throws RSException {
		// Any status the workflow lets move directly to DEPRECATED is accepted, with no check on
		// bundles or references.
		try {
			// lock for everything
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.DEPRECATED;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			// Only the status changes; properties, content and the bundle link stay as stored.
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> switchToEdit(String aID) throws RSException {
		// Returns the revision to EDIT whenever the workflow allows it. The bundle property is
		// left as it is, and a later switchToTest overwrites it with a new bundle's ID.
		try {
			// lock for everything
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.EDIT;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	public RSRevision<RSSchemaContent> switchToRejectedByDesign(String aID) throws RSException {
		// Design-side rejection: the linked production bundle must exist, and it is switched to
		// rejected-by-design before the link is removed from the revision.
		try {
			// lock for everything
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			// Production bundles are locked because the linked bundle is read and changed below.
			productionBundleService.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.REJECTED;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}

			// REJECTED by completing the target-production-bundle by rejected-by-design
			final String productionBundleID = loaded.getProperty(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			// A revision without the bundle property cannot be rejected this way; the error names
			// the bundle as null.
			if (productionBundleID == null) {
				throw new RSUnknownEntityException("production-bundle", "null");
			}
			RSProductionBundle productionBundle = productionBundleService.getByID(productionBundleID);
			if (productionBundle == null) {
				throw new RSUnknownEntityException("production-bundle", productionBundleID);
			}
			// The bundle is rejected first, with a message recording which schema revision
			// triggered it.
			productionBundleService.switchToRejectedByDesign(productionBundleID, "rejected by schema-revision[" + aID + "] design-call");
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			// Removing the key unlinks the bundle, so a later switch to TEST creates a new one.
			loaded.getProperties().remove(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> switchToRejectedByProduction(String aID, final String aProductionBundle) throws RSException {
		// Production-side rejection: the caller must name the linked bundle. The bundle itself is
		// not changed here; only the link on the revision is removed.
		try {
			// lock for production
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}
			
			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.REJECTED;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// check target-bundle-id
			final String productionBundleID = loaded.getProperties().getProperty(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			// Same bundle match as production acceptance, so a call naming another bundle, or made
			// when none is linked, fails.
			if (!aProductionBundle.equals(productionBundleID)) {
				throw new RSException(new StringBuilder("schema-revision[").append(aID).append("] mapped to production-bundle[").append(productionBundleID)
						.append("] but called with [").append(aProductionBundle).append("]").toString());
			}
			
			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			// The revision is unlinked from the bundle that rejected it.
			loaded.getProperties().remove(RSSchemaContent.PRODUCTION_BUNDLE_KEY);
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public RSRevision<RSSchemaContent> switchToTest(String aID) throws RSException {
		// Moving to TEST requires content, plus a txform revision and every listed library
		// revision that exist and are ACCEPTED or DEPRECATED. It then creates a production bundle
		// and links it to the revision.
		try {
			// lock for everything
			txformRevisionService.getExclusiveLock();
			libraryRevisionService.getExclusiveLock();
			schemaService.getExclusiveLock();
			schemaRevisionDAO.getExclusiveLock();
			productionBundleService.getExclusiveLock();

			// load
			final RSRevision<RSSchemaContent> loaded = schemaRevisionDAO.selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException("schema-revision", aID);
			}

			// workflow
			RSRevisionStatus loadedStatus = loaded.getStatus();
			RSRevisionStatus newStatus = RSRevisionStatus.TEST;
			if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
				throw new RSStatusChangeException("schema-revision", loaded.getID(), loadedStatus, newStatus);
			}
			
			// check child-statuses
			if (loaded.getContent() == null) {
				// Without content there are no references to check, so the switch stops here.
				throw new RSException(new StringBuilder("schema-revision[").append(aID).append("] has no content").toString());
			}
			RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(loaded.getContent().getTxformRevision());
			if (txformRevision == null) {
				throw new RSUnknownEntityException("txform-revision", loaded.getContent().getTxformRevision());
			}
			// Referenced revisions count as usable only when ACCEPTED or DEPRECATED; a txform
			// revision still in EDIT or TEST blocks the switch.
			if (!RSRevisionStatus.ACCEPTED.equals(txformRevision.getStatus()) && !RSRevisionStatus.DEPRECATED.equals(txformRevision.getStatus())) {
				RSException e = new RSException("txform-revision[{{txrev}}] in status[{{status}}] -> can't TEST schema-revision[{{id}}]");
				e.code("rs.schema-revision.invalid-status-change.test");
				e.add("txrev", txformRevision.getID());
				e.add("status", txformRevision.getStatus().toString());
				e.add("id", loaded.getID());
				throw e;
			}
			// Library revisions are checked one at a time, and the first one that is missing or
			// not accepted ends the switch.
			for (String next : loaded.getContent().getLibraryRevisions()) {
				RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
				if (libraryRevision == null) {
					throw new RSUnknownEntityException("library-revision", next);
				}
				if (!RSRevisionStatus.ACCEPTED.equals(libraryRevision.getStatus()) && !RSRevisionStatus.DEPRECATED.equals(libraryRevision.getStatus())) {
					RSException e = new RSException("library-revision[{{librev}}] in status[{{status}}] -> can't TEST schema-revision[{{id}}]");
					e.code("rs.schema-revision.invalid-status-change-lib.test");
					e.add("librev", libraryRevision.getID());
					e.add("status", libraryRevision.getStatus().toString());
					e.add("id", loaded.getID());
					throw e;
				}
			}

			// create target-bundle
			log.info(new StringBuilder("try to schedule production-bundle for schema-revision[").append(aID).append("]").toString());
			// The bundle is created only after all checks above have passed; its ID is stored on
			// the revision below.
			final RSProductionBundle productionBundle = productionBundleService.create(aID, new StringBuilder("created by schema-revision[").append(aID).append("] call").toString());

			// trim locks
			trimLocks(loaded);
			
			// acquire locks
			acquireLocks(loaded);
			
			// update
			loaded.touch();
			// Links the new bundle. Later production accept or reject calls must name exactly this
			// ID, and switchToLifecyclePhase checks that it still exists.
			loaded.getProperties().put(RSSchemaContent.PRODUCTION_BUNDLE_KEY, productionBundle.getID());
			loaded.setStatus(newStatus);
			releaseAllLocks(loaded);
			validateBeforeUpdate(loaded);
			schemaRevisionDAO.update(loaded);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
			
			// upon commit fire-update
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aTXStatus) {
				        if (aTXStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
				        	fireUpdated(loaded);
				        }
				    }
				});
			}
			
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	protected void checkLockable(RSRevision<RSSchemaContent> aRevision, boolean aRemoteCall) throws RSException {
		// Local lock calls are not restricted; remote calls may lock only revisions in EDIT.
		if (!aRemoteCall) {
			return;
		}
		if (!RSRevisionStatus.EDIT.equals(aRevision.getStatus())) {
			RSException e = new RSException("can not lock schema-revision[{{rev}}] status[{{status}}]");
			e.code("rs.schema-revision.unallowed-locking.status");
			e.add("rev", aRevision.getID());
			e.add("status", aRevision.getStatus().toString());
			throw e;
		}
	}
	@Override
	public RSRevision<RSSchemaContent> lock(String aID, boolean aRemoteCall) throws RSException {
		// lock for lock-functionality
		txformRevisionService.getExclusiveLock();
		libraryRevisionService.getExclusiveLock();
		schemaService.getExclusiveLock();

		// The base class does the locking once the three service locks are held.
		return doLock(aID, aRemoteCall);
	}
	@Override
	public RSRevision<RSSchemaContent> relock(RSRevision<RSSchemaContent> aRevision, boolean aRemoteCall) throws RSException {
		// lock for relock-functionality
		txformRevisionService.getExclusiveLock();
		libraryRevisionService.getExclusiveLock();
		schemaService.getExclusiveLock();

		// Null is checked only after the service locks have been taken.
		if (aRevision == null) {
			throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
		}
		return doRelock(aRevision, aRemoteCall);
	}
	
	// select
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public RSRevision<RSSchemaContent> getByID(String aID) throws RSException {
		try {
			RSRevision<RSSchemaContent> revision = schemaRevisionDAO.selectByID(aID);
			// An unknown ID returns null. A found revision gets migrated content and a null lock
			// list, so readers do not see lock holders; getLocksOwners is the way to ask for
			// those.
			if (revision != null) {
				revision.setContent(RSSchemaContent.migrateLists(revision.getContent()));
				revision.setLocks(null);
			}
			return revision;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public List<RSRevision<RSSchemaContent>> getBySchema(String aSchema) throws RSException {
		// ALL_PHASES makes this the unfiltered list of one schema's revisions, with full content.
		return getBySchemaAndPhases(aSchema, RSLifecyclePhase.ALL_PHASES);
	}
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases) throws RSException {
		// Full content by default; use the three-argument form for the light variant.
		return getBySchemaAndPhases(aSchema, aPhases, false);
	}
	private RSSchemaContent getLightContent(RSSchemaContent aContent) {
		// Copies only the txform reference, the library list and the resource-override flag,
		// leaving everything else in the content out of listing results.
		RSSchemaContent result = new RSSchemaContent();
		result.setTxformRevision(aContent.getTxformRevision());
		for (String next : aContent.getLibraryRevisions()) {
			result.addLibraryRevision(next);
		}
		result.setResourceOverrideAllowed(aContent.isResourceOverrideAllowed());
		return result;
	}
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases, boolean aWithoutDeepStructure) throws RSException {
		try {
			List<RSRevision<RSSchemaContent>> revisions = schemaRevisionDAO.selectByDescriptorAndPhases(aSchema, aPhases);
			for (RSRevision<RSSchemaContent> next : revisions) {
				// With aWithoutDeepStructure the light copy replaces the content; otherwise
				// migrateLists runs as in getByID. Locks are cleared in both cases.
				next.setContent(aWithoutDeepStructure ? getLightContent(next.getContent()) : RSSchemaContent.migrateLists(next.getContent()));
				next.setLocks(null);
			}
			return revisions;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevision(String aTXFormRevision) throws RSException {
		try {
			List<RSRevision<RSSchemaContent>> revisions = new ArrayList<RSRevision<RSSchemaContent>>();
			// A null ID matches nothing, so an empty list comes back without scanning.
			if (aTXFormRevision == null) {
				return revisions;
			}
			// selectAll yields IDs, and each one is loaded through getByID, so this is one load
			// per stored revision. getByID has already migrated the content and cleared the locks.
			for (String next : schemaRevisionDAO.selectAll()) {
				RSRevision<RSSchemaContent> revision = getByID(next);
				revision.setLocks(null);
				// A revision without content references nothing and is skipped.
				if (revision.getContent() != null) {
					if (aTXFormRevision.equals(revision.getContent().getTxformRevision())) {
						revisions.add(revision);
					}
				}
			}
			return revisions;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevisions(List<String> aTXFormRevisions) throws RSException {
		try {
			List<RSRevision<RSSchemaContent>> revisions = new ArrayList<RSRevision<RSSchemaContent>>();
			for (String next : schemaRevisionDAO.selectAll()) {
				RSRevision<RSSchemaContent> revision = getByID(next);
				revision.setLocks(null);
				if (revision.getContent() != null) {
					// A revision is kept when its txform reference equals any of the given IDs.
					if (aTXFormRevisions.contains(revision.getContent().getTxformRevision())) {
						revisions.add(revision);
					}
				}
			}
			return revisions;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevision(String aLibraryRevision) throws RSException {
		try {
			List<RSRevision<RSSchemaContent>> revisions = new ArrayList<RSRevision<RSSchemaContent>>();
			// A null ID matches nothing and returns an empty list.
			if (aLibraryRevision == null) {
				return revisions;
			}
			for (String next : schemaRevisionDAO.selectAll()) {
				RSRevision<RSSchemaContent> revision = getByID(next);
				revision.setLocks(null);
				if (revision.getContent() != null) {
					// Exact membership test against the revision's library list.
					if (revision.getContent().getLibraryRevisions().contains(aLibraryRevision)) {
						revisions.add(revision);
					}
				}
			}
			return revisions;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	@Override
	public List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevisions(List<String> aLibraryRevisions) throws RSException {
		try {
			List<RSRevision<RSSchemaContent>> revisions = new ArrayList<RSRevision<RSSchemaContent>>();
			for (String next : schemaRevisionDAO.selectAll()) {
				RSRevision<RSSchemaContent> revision = getByID(next);
				revision.setLocks(null);
				if (revision.getContent() != null) {
					// intersect on a copy so the returned content keeps all its library-revisions
					List<String> lrMerge = new ArrayList<String>(revision.getContent().getLibraryRevisions());
					// [a, b] against [b, c] leaves [b], so this revision is included; with no
					// overlap it is left out.
					lrMerge.retainAll(aLibraryRevisions);
					if (!lrMerge.isEmpty()) {
						revisions.add(revision);
					}
				}
			}
			return revisions;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	// delete
	@Override
	public void delete(String aID) throws RSException {
		try {
			// lock for delete
			schemaRevisionDAO.getExclusiveLock();
			// Only the schema-revision and production-bundle locks are taken for deletion.
			productionBundleService.getExclusiveLock();

			// load and delete
			final RSRevision<RSSchemaContent> schemaRevision = schemaRevisionDAO.selectByID(aID);
			// An unknown ID is a silent no-op, so repeating a delete does not fail.
			if (schemaRevision == null) {
				return;
			}
			
			// inactive phase
			if (!RSLifecyclePhase.INACTIVE.equals(schemaRevision.getPhase())) {
				// Only INACTIVE revisions may be deleted; switchToLifecyclePhase is how a revision
				// gets there.
				RSException e = new RSException("schema-revision[{{id}}] is in phase[{{phase}}] -> can't delete it");
				e.code("rs.schema-revision.illegal-delete.invalid-phase");
				e.add("id", aID);
				e.add("phase", schemaRevision.getPhase().toString());
				throw e;
			}
			
			// check production-bundles
			List<RSProductionBundle> activeBundles = productionBundleService.getBySchemaRevisionAndPhases(schemaRevision.getID(), RSLifecyclePhase.ACTIVE_PHASES);
			// Any bundle in an active phase blocks deletion with RSActiveReferenceException.
			if (!activeBundles.isEmpty()) {
				RSActiveReferenceException e = new RSActiveReferenceException("schema-revision[{{id}}] has at least one active production-bundle -> can't delete it");
				e.code("rs.schema-revision.illegal-delete.active-production-bundle");
				e.add("id", aID);
				throw e;
			}
			
			// delete inactive production-bundles first
			List<RSProductionBundle> inactiveBundles = productionBundleService.getBySchemaRevisionAndPhases(schemaRevision.getID(), RSLifecyclePhase.INACTIVE_PHASES);
			// Inactive bundles are deleted before the revision, so none is left referring to a
			// revision that no longer exists.
			for (RSProductionBundle next : inactiveBundles) {
				productionBundleService.delete(next.getID());
			}
			
			// delete
			schemaRevisionDAO.delete(aID);
			
			// write protocol
			protocolWriter.write(getProtocolRecord(schemaRevision, "DELETE"));

			// upon commit fire-deleted
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// The deleted event and the protocol record both use the object loaded before
			// deletion, whose parent schema still has to exist.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
				    @Override
				    public void afterCompletion(int aStatus) {
				        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
				        	log.info(new StringBuilder("schema-revision[").append(schemaRevision).append("] deleted").toString());
				        	fireDeleted(schemaRevision);
				        }
				    }
				});
			}
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	// utilities
	private TransactionStatus startNewTransaction() {		
		// REQUIRES_NEW suspends the caller's transaction and opens an independent serializable
		// one; the caller must commit or roll back the returned status.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(false);
		return txManager.getTransaction(def);
	}
	@SuppressWarnings("unchecked")
	@Override
	public List<RSResource<? extends RSResourceContent>> importResources(String aDataLocator) throws RSException {
		// Schedules an IMPORT-RESOURCES job with the data locator under STORAGE-ITEM, then polls
		// it once a second until it is TERMINATED or can no longer be found.
		try {
			// start job for import
			RSJob job = new RSJob();
			job.setRealm("IMPORT-RESOURCES");
			RSProperties jobProperties = new RSProperties();
			jobProperties.setProperty("STORAGE-ITEM", aDataLocator);
			job.setProperties(jobProperties);
			// Scheduling commits in its own transaction, so the job is stored while the caller's
			// transaction stays open. On failure that inner transaction is rolled back and the
			// error rethrown.
			TransactionStatus status = startNewTransaction();
			try {
				job = jobService.schedule(job);
				txManager.commit(status);
			} catch (Throwable t) {
				txManager.rollback(status);
				throw t;
			}
			
			// poll on job
			while (job != null && !RSJobStatus.TERMINATED.equals(job.getStatus())) {
				// Each poll runs in a fresh transaction, so it reads the job's latest committed
				// state rather than the view held by the caller's serializable transaction. The
				// loop ends only on TERMINATED or when the job is gone, and an interrupted sleep
				// is wrapped by the outer catch.
				Thread.sleep(1000); // ms
				status = startNewTransaction();
				try {
					job = jobService.getByID(job.getID());
					txManager.commit(status);
				} catch (Throwable t) {
					txManager.rollback(status);
					throw t;
				}
			}
			
			// check result
			if (job == null) {
				// A job that disappeared while being polled counts as a failed import.
				throw new RSException(new StringBuilder("can not import resources from data[").append(aDataLocator).append("]").toString());
			}
			String resultFlag = job.getProperties().getProperty("TERMINATED");
			// Only OK in the TERMINATED property counts as success. Anything else, including no
			// value at all, fails with that value and the job's ERROR property in the message.
			if (!"OK".equals(resultFlag)) {
				throw new RSException(new StringBuilder("can not import resources from data[").append(aDataLocator).append("]")
						.append(" -> ").append(resultFlag).append(" | ").append(job.getProperty("ERROR")).toString());
			}
			// The imported resources come back through the job's IMPORTED-RESOURCES property. The
			// cast to List is checked at runtime, but the element type is not.
			return (List<RSResource<? extends RSResourceContent>>) job.getProperties().get("IMPORTED-RESOURCES");
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	private void checkActiveTXFormRevision(RSRevision<RSTXFormContent> aTXFormRevision) throws Exception {
		// Thin wrapper so the error text and code name the txform type.
		checkActiveRevision(aTXFormRevision, "txform");
	}
	private void checkActiveLibraryRevision(RSRevision<RSLibraryContent> aLibraryRevision) throws Exception {
		// Thin wrapper so the error text and code name the library type.
		checkActiveRevision(aLibraryRevision, "library");
	}
	private void checkActiveRevision(RSRevision<?> aRevision, String aType) throws Exception {
		// Only txform and library are accepted, because the type becomes part of the error code;
		// txform gives rs.schema-revision.invalid.inactive-txform-revision.
		if (!"txform".equals(aType) && !"library".equals(aType)) {
			throw new RuntimeException(new StringBuilder("illegal type[").append(aType).append("]").toString());
		}
		// The referenced revision must be in phase ACTIVE; its review status is not checked here.
		if (!RSLifecyclePhase.ACTIVE.equals(aRevision.getPhase())) {
			RSException e = new RSException(new StringBuilder("schema-revision contains inactive ").append(aType).append("-revision[{{revision}}]").toString());
			e.code(new StringBuilder("rs.schema-revision.invalid.inactive-").append(aType).append("-revision").toString());
			e.add("revision", aRevision.getID());
			throw e;
		}
	}
	@Override
	protected void validateBeforeCreate(RSRevision<RSSchemaContent> aRevision) throws Exception {
		// null must have been checked already
		if (aRevision == null) {
			throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
		}

		// version
		RSRevision<RSSchemaContent> existing = schemaRevisionDAO.selectByVersionAndDescriptor(aRevision.getVersion(), aRevision.getDescriptor());
		if (existing != null) {
			if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
				RSException e = new RSException("version[{{version}}] already exists for schema[{{schema}}]");
				e.code("rs.schema-revision.invalid.double-version");
				e.add("version", aRevision.getVersion());
				e.add("schema", aRevision.getDescriptor());
				throw e;
			} else {
				RSException e = new RSException("action not possible - revision with similar version[{{version}}] for schema[{{schema}}] is marked for delete");
				e.code("rs.schema-revision.invalid.double-version.deleted");
				e.add("version", aRevision.getVersion());
				e.add("schema", aRevision.getDescriptor());
				throw e;
			}
		}

		// check schema existence
		RSSchema schema = schemaService.getByID(aRevision.getDescriptor());
		// The parent schema must exist, and it also has to be ACTIVE, checked next.
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aRevision.getDescriptor());
		}

		// check parent-phase
		if (!RSLifecyclePhase.ACTIVE.equals(schema.getPhase())) {
			// New revisions cannot be created under an inactive schema.
			RSException e = new RSException("schema-revision would belong to inactive schema[{{schema}}] -> can't create it");
			e.code("rs.schema-revision.invalid-creation.inactive-parent");
			e.add("schema", aRevision.getDescriptor());
			throw e;
		}
		
		// validation-context
		SchemaContext context = new SchemaContext();
		// The context collects the parent schema and the resolved referenced revisions that the
		// validator checks the revision against.
		context.setSchema(schema);
		
		// txform-revision must be known
		if (aRevision.getContent() != null && aRevision.getContent().getTxformRevision() != null) {
			// A revision without a txform reference skips this block; the validator then sees a
			// context without a txform revision.
			final RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(aRevision.getContent().getTxformRevision());
			if (txformRevision == null) {
				throw new RSUnknownEntityException("txform-revision", aRevision.getContent().getTxformRevision());
			}
			// On create, every referenced revision must be ACTIVE, not only the changed ones as on
			// update.
			checkActiveTXFormRevision(txformRevision);
			context.setTxformRevision(txformRevision);
		}
		
		// each library-revision must be known
		if (aRevision.getContent() != null) {
			// Null content skips the reference checks; the validator still runs with the
			// schema-only context.
			for (String next : aRevision.getContent().getLibraryRevisions()) {
				final RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
				if (libraryRevision == null) {
					throw new RSUnknownEntityException("library-revision", next);
				}
				checkActiveLibraryRevision(libraryRevision);
				context.addLibraryRevision(libraryRevision);
			}
		}
		
		// validate
		validate(aRevision, context);
	}
	@Override
	protected void validateBeforeUpdate(RSRevision<RSSchemaContent> aRevision) throws Exception {
		// The status switches use this overload. Passing false and no added IDs skips the ACTIVE
		// checks on referenced revisions, so a status change is not blocked by a reference that
		// has since become inactive.
		validateBeforeUpdate(aRevision, false, new ArrayList<String>());
	}
	private void validateBeforeUpdate(RSRevision<RSSchemaContent> aRevision, 
			boolean aIsChangedTXFormRevision, List<String> aAddedLibraryRevisions) throws Exception {
		// null must have been checked already
		if (aRevision == null) {
			throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
		}

		// check schema existence
		RSSchema schema = schemaService.getByID(aRevision.getDescriptor());
		// The parent schema must exist, but unlike on create its phase is not checked here.
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aRevision.getDescriptor());
		}
		// The revision itself must be in phase ACTIVE, which is why switchToLifecyclePhase uses
		// its own validator.
		if (!RSLifecyclePhase.ACTIVE.equals(aRevision.getPhase())) {
			RSException e = new RSException("schema-revision[{{id}}] not editable in non-active phase");
			e.code("rs.schema-revision.illegal-non-active-phase-edit");
			e.add("id", aRevision.getID());
			throw e;
		}
		
		// validation-context
		SchemaContext context = new SchemaContext();
		context.setSchema(schema);
		
		// txform-revision must be known
		if (aRevision.getContent() != null && aRevision.getContent().getTxformRevision() != null) {
			final RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(aRevision.getContent().getTxformRevision());
			if (txformRevision == null) {
				throw new RSUnknownEntityException("txform-revision", aRevision.getContent().getTxformRevision());
			}
			// Only a changed txform revision must be ACTIVE; an unchanged one only has to exist.
			if (aIsChangedTXFormRevision) {
				checkActiveTXFormRevision(txformRevision);
			}
			context.setTxformRevision(txformRevision);
		}
		
		// each library-revision must be known
		if (aRevision.getContent() != null) {
			for (String next : aRevision.getContent().getLibraryRevisions()) {
				final RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
				if (libraryRevision == null) {
					throw new RSUnknownEntityException("library-revision", next);
				}
				// Only newly added library revisions must be ACTIVE; with [b, c] added to [a], an
				// inactive a still passes.
				if (aAddedLibraryRevisions.contains(libraryRevision.getID())) {
					checkActiveLibraryRevision(libraryRevision);
				}
				context.addLibraryRevision(libraryRevision);
			}
		}
		
		// validate
		validate(aRevision, context);		
	}
	private void validateBeforeLifecyclePhaseSwitch(RSRevision<RSSchemaContent> aRevision) throws Exception {
		// null must have been checked already
		if (aRevision == null) {
			throw new RSException("illegal null-schema-revision").code("rs.schema-revision.invalid");
		}

		// check schema existence
		RSSchema schema = schemaService.getByID(aRevision.getDescriptor());
		if (schema == null) {
			throw new RSUnknownEntityException("schema", aRevision.getDescriptor());
		}
		
		// validation-context
		SchemaContext context = new SchemaContext();
		context.setSchema(schema);
		
		// txform-revision must be known
		if (aRevision.getContent() != null && aRevision.getContent().getTxformRevision() != null) {
			final RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(aRevision.getContent().getTxformRevision());
			if (txformRevision == null) {
				throw new RSUnknownEntityException("txform-revision", aRevision.getContent().getTxformRevision());
			}
			context.setTxformRevision(txformRevision);
		}
		
		// each library-revision must be known
		if (aRevision.getContent() != null) {
			for (String next : aRevision.getContent().getLibraryRevisions()) {
				final RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
				if (libraryRevision == null) {
					throw new RSUnknownEntityException("library-revision", next);
				}
				context.addLibraryRevision(libraryRevision);
			}
		}
		
		// validate
		validate(aRevision, context);		
	}
	private void validate(RSRevision<RSSchemaContent> aRevision, SchemaContext aContext) throws Exception {
		// Cheap length and status checks run before the full validator. A 101-character version
		// fails with a maximum of 100, while a null version passes this check.
		if (aRevision.getVersion() != null && aRevision.getVersion().length() > VERSION_MAX_LENGTH) {
			throw new RSException("schema-revision version[{{version}}] too long -> max[{{length}}]").
				code("rs.schema-revision.invalid.too-long-version").add("version", aRevision.getVersion()).add("length", String.valueOf(VERSION_MAX_LENGTH));
		}
		if (aRevision.getDescription() != null && aRevision.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
			// The error shows only the first VERSION_MAX_LENGTH characters of the description
			// followed by an ellipsis, so a 9000-character description appears as its first 100
			// characters and three dots.
			throw new RSException("schema-revision description[{{description}}] too long -> max[{{length}}]").
			code("rs.schema-revision.invalid.too-long-description").add("description", 
					new StringBuilder(aRevision.getDescription().substring(0, VERSION_MAX_LENGTH)).append("...").toString()).add("length", String.valueOf(DESCRIPTION_MAX_LENGTH));
		}
		// A null status fails here. Every path in this class sets a status before validating, so
		// this only guards against stored data without one.
		if (aRevision.getStatus() == null) {
			throw new RSException("no status").code("rs.schema-revision.invalid.empty-status");
		}
		
		// full validation
		aContext.setSchemaRevision(aRevision);
		// The revision is placed on the context right before validating, so the validator sees the
		// object that is about to be written.
		validator.validate(aContext);

		// store validation-messages
		RSProperties properties = new RSProperties();
		// Validator messages are stored in the revision's properties under VALIDATION-MESSAGES
		// before the caller writes it, so they are saved with it and replace the previous run's
		// entry under that key.
		properties.put("VALIDATION-MESSAGES", aContext.getMessages());
		aRevision.addProperties(properties);
		
		// whitespace checks
		ValidationUtil.validateNoWhitespaceCharacters(aRevision.getVersion());
		// The whitespace checks on version and description run last, after the messages have
		// already been added.
		ValidationUtil.validateNoWhitespaceCharacters(aRevision.getDescription());
	}
	@Override
	public void getExclusiveLock() throws RSException {
		try {
			// Public form of the schema-revision lock that the methods in this class take directly
			// on the DAO.
			this.schemaRevisionDAO.getExclusiveLock();
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	// spring
	public void setSchemaService(SchemaService aSchemaService) {
		schemaService = aSchemaService;
	}
	public void setSchemaRevisionDAO(SchemaRevisionDAO aSchemaRevisionDAO) {
		schemaRevisionDAO = aSchemaRevisionDAO;
	}
	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}
	public void setWorkFlow(RSWorkFlow<RSRevisionStatus> aWorkFlow) {
		// Injected status workflow. statesToCalls must have an entry for every status that its
		// shortest paths toward TEST can pass through.
		workFlow = aWorkFlow;
	}
	public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
		productionBundleService = aProductionBundleService;
	}
	public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
		txformRevisionService = aTxformRevisionService;
	}
	public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
		libraryRevisionService = aLibraryRevisionService;
	}
	public void setValidator(RSValidator aValidator) {
		validator = aValidator;
	}
	public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
		protocolWriter = aProtocolWriter;
	}
	public void setJobService(JobService aJobService) {
		jobService = aJobService;
	}
	public void setPhaseWorkFlow(RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow) {
		// Injected phase workflow, consulted only by switchToLifecyclePhase.
		phaseWorkFlow = aPhaseWorkFlow;
	}
}
