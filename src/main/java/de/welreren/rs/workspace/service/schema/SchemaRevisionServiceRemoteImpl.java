/*
 * Wraps a schema-revision service for remote callers, turning each returned revision into an
 * RSEntityRemote that carries the revision plus the objects it references, keyed by their IDs.
 * getRSEntityRemote is the shared builder: it follows the revision to its schema and workspace,
 * its txform revision, its library revisions and their owners, and the storage items behind
 * resources and test data. Lock-related calls go straight to the revision service, but a max-locks
 * failure is rethrown through an exception factory together with the current lock owners. The
 * create-and-lock and update-and-lock variants retry locking a bounded number of times, sleeping
 * between attempts. Every collaborator arrives through a setter, so all of them must be set before
 * any public method is called.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedExceptionFactory;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSResourcePreview;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;
import de.welreren.rs.workspace.service.RSAbstractServiceRemote;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionServiceRemoteImpl
extends RSAbstractServiceRemote
implements SchemaRevisionServiceRemote
{
  /**
   * Key under which getLocksOwnersAndCheckLocks stores a failed lock check, so the caller receives
   * the failure as data next to the owner list rather than as a thrown exception.
   */
  private static final String CHECK_LOCKS_EXCEPTION = "check-locks-exception";

  /**
   * Bounds used by createAndLock and updateAndLock to clamp the caller's wait and retry count; the
   * wait goes to Thread.sleep, so the timeout bounds are milliseconds (1 to 10 seconds).
   */
  private static final long MIN_TIMEOUT = 1000L;
  private static final long MAX_TIMEOUT = 10000L;
  /**
   * A request for zero or fewer tries still gets one attempt, and more than ten is cut to ten.
   */
  private static final long MIN_TRIES   = 1L;
  private static final long MAX_TRIES   = 10L;

  private SchemaService schemaService;
  private WorkspaceService workspaceService;
  private SchemaRevisionService revisionService;
  
  private DataReaderFactory<StorageItem> dataReaderFactory;
  
  private TXFormRevisionService txformRevisionService;
  private TXFormService txformService;
  
  private LibraryService libraryService;
  private LibraryRevisionService libraryRevisionService;

  private RSMaxLocksNumberReachedExceptionFactory maxLocksReachedExceptionFactory;
  
  private ResourceMergerFactory resourceMergerFactory;
  
  /**
   * Builds one preview per merged resource: it loads the txform revision and every library
   * revision named in the content, lets a ResourceMerger combine them with the schema revision,
   * and maps each merged resource through getPreview. A revision without content yields an empty
   * list, not null.
   */
  private List<RSResourcePreview> getResourcePreviews(RSRevision<RSSchemaContent> aRevision) throws Exception {
    List<RSResourcePreview> previews = new ArrayList<RSResourcePreview>();
    if (aRevision.getContent() != null) {
      RSRevision<RSTXFormContent> tx = txformRevisionService.getByID(aRevision.getContent().getTxformRevision());
      List<RSRevision<RSLibraryContent>> libs = new ArrayList<RSRevision<RSLibraryContent>>();
      for (String next: aRevision.getContent().getLibraryRevisions()) {
        libs.add(libraryRevisionService.getByID(next));
      }
      ResourceMerger merger = resourceMergerFactory.getResourceMerger(aRevision, tx, libs);
      for (RSResource<? extends RSResourceContent> next: merger.getMergedResources()) {
        previews.add(getPreview(aRevision.getID(), next));
      }
      return previews;
    }
    else {
      return previews;
    }
  }
  
  /**
   * Only the revision ID and the resource name come from the arguments; the nested SMALL property
   * map holds the same fixed entries for every resource.
   */
  private RSResourcePreview getPreview(String aRevision, RSResource<? extends RSResourceContent> aResource) {
    RSResourcePreview preview = new RSResourcePreview();
    RSProperties props = new RSProperties();
    RSProperties small = new RSProperties();
    small.put("TYPE", "IMAGE");
    small.put("WIDTH", "123");
    small.put("HEIGHT", "456");
    small.put("DATA-LOCATOR", "123456");
    props.put("SMALL", small);
    preview.setProperties(props);
    preview.setRevision(aRevision);
    preview.setResource(aResource.getName());
    return preview;
  }
  
  private <T> RSEntityRemote<T> addResourcePreviewObjects(RSEntityRemote<T> aEntity, RSRevision<RSSchemaContent> aRevision, RSWorkspaceObject aWSObject) throws RSException{
    try {
      List<RSResourcePreview> list = getResourcePreviews(aRevision);
      if (!list.isEmpty()) {
        aEntity.add("resources-preview", list);
      }
      return aEntity;
    }
    catch (RSException e) {
      // nop, reichen wir weiter
      throw e;
    }
    catch (Exception e) {
      throw new RSException("can't get resources' preview", e);
    }
  }
  
  /**
   * Adds each test-data item under its data locator, read through a reader obtained for the given
   * workspace object. Entries with no locator are skipped, and a locator already present in the
   * entity is not read again, so two test-data entries sharing a locator cost one read.
   */
  private <T> RSEntityRemote<T> addTestDataReferenceObjects(RSEntityRemote<T> aEntity, RSSchemaContent aSchemaContent, RSWorkspaceObject aWSObject) throws RSException{
    if (aSchemaContent != null) {
      for (SchemaTestData next : aSchemaContent.getTestData()) {
        if ((next.getDataLocator() != null) && !aEntity.contains(next.getDataLocator())) {
          Object item = dataReaderFactory.getReader(aWSObject).getItem(next.getDataLocator());
          aEntity.add(next.getDataLocator(), item);
        }
      }
      return aEntity;
    }
    else {
      return aEntity;
    }
  }
  
  /**
   * Collects storage items for three resource kinds: binary resources by their content's data
   * locator, and physical and logical supplements by their material's preview locator. Resources
   * without content or material are skipped, and the contains check keeps each locator to a single
   * read even when several resources point to it.
   */
  private <T> RSEntityRemote<T> addResourceReferenceObjects(RSEntityRemote<T> aEntity, RSSchemaContent aSchemaContent, RSWorkspaceObject aWSObject) throws RSException{
    if (aSchemaContent != null) {
      List<RSResource<BinaryResourceContent>> binaryResources = aSchemaContent.getBinaryResources();
      for (RSResource<BinaryResourceContent> next : binaryResources) {
        if (next.getContent() != null) {
          String dataLocator = next.getContent().getDataLocator();
          if((dataLocator != null) && !aEntity.contains(dataLocator)) {
            Object item = dataReaderFactory.getReader(aWSObject).getItem(dataLocator);
            aEntity.add(dataLocator, item);
          }
        }
      }
      List<RSResource<PhysicalSupplementResourceContent>> physicalSupplementResources = aSchemaContent.getPhysicalSupplementResources();
      for (RSResource<PhysicalSupplementResourceContent> next : physicalSupplementResources) {
        if ((next.getContent() != null) && (next.getContent().getMaterial() != null)) {
          String dataLocator = next.getContent().getMaterial().getPreviewLocator();
          if ((dataLocator != null) && !aEntity.contains(dataLocator)) {
            Object item = dataReaderFactory.getReader(aWSObject).getItem(dataLocator);
            aEntity.add(dataLocator, item);
          }
        }
      }
      List<RSResource<LogicalSupplementResourceContent>> logicalSupplementResources = aSchemaContent.getLogicalSupplementResources();
      for (RSResource<LogicalSupplementResourceContent> next : logicalSupplementResources) {
        if ((next.getContent() != null) && (next.getContent().getMaterial() != null)) {
          String dataLocator = next.getContent().getMaterial().getPreviewLocator();
          // Unlike the two loops above, this loop neither checks the locator nor reads the item
          // here: it hands addOnce the key and a resolver obtained from getStorageItemResolver.
          aEntity.addOnce(dataLocator, getStorageItemResolver(dataReaderFactory, aWSObject, dataLocator));
        }
      }
      return aEntity;
    }
    else {
      return aEntity;
    }
  }
  
  private <T> RSEntityRemote<T> addExtensionsReferenceObjects(RSEntityRemote<T> aEntity, RSSchemaContent aSchemaContent, RSWorkspaceObject aWSObject) throws RSException{
    return aEntity;
  }
  
  /**
   * Follows a chain of three lookups: library revision, then the library named by its descriptor,
   * then the library's workspace. Each ID is fetched only if the entity does not already hold it.
   * The lookup result is stored under its ID even when it is null, and the next step of the chain
   * runs only for a non-null result.
   */
  private <T> RSEntityRemote<T> addLibraryRevisionReferenceObjects(RSEntityRemote<T> aEntity, String aLibraryRevisionID) throws RSException {
    if ((aLibraryRevisionID != null) && !aEntity.contains(aLibraryRevisionID)) {
      RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(aLibraryRevisionID);
      aEntity.add(aLibraryRevisionID, libraryRevision);
      if (libraryRevision != null) {
        String libraryID = libraryRevision.getDescriptor();
        RSLibrary library = null;
        // The workspace is looked up only when the library is newly added here; if the library was
        // added earlier, its workspace was handled at that time.
        if ((libraryID != null) && !aEntity.contains(libraryID)) {
          library = libraryService.getByID(libraryID);
          aEntity.add(libraryID, library);
          if (library != null) {
            String workspaceID = library.getWorkspace();
            if ((workspaceID != null) && !aEntity.contains(workspaceID)) {
              aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
            }
          }
        }
      }
    }
    return aEntity;
  }
  
  /**
   * Same chain as the library variant, for a txform: txform revision, then the txform named by its
   * descriptor, then the workspace that owns it.
   */
  private <T> RSEntityRemote<T> addTXFormRevisionReferenceObjects(RSEntityRemote<T> aEntity, String aTXFormRevisionID) throws RSException {
    if ((aTXFormRevisionID != null) && !aEntity.contains(aTXFormRevisionID)) {
      RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(aTXFormRevisionID);
      aEntity.add(aTXFormRevisionID, txformRevision);
      if (txformRevision != null) {
        String txformID = txformRevision.getDescriptor();
        RSTXForm txform = null;
        if ((txformID != null) && !aEntity.contains(txformID)) {
          txform = txformService.getByID(txformID);
          aEntity.add(txformID, txform);
          if (txform != null) {
            String workspaceID = txform.getWorkspace();
            if ((workspaceID != null) && !aEntity.contains(workspaceID)) {
              aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
            }
          }
        }
      }
    }
    return aEntity;
  }
  
  /**
   * Central builder used by most public methods. The new entity wraps the revision, and referenced
   * objects are added in a fixed order: schema and its workspace, txform chain, each library
   * chain, then resource and test-data items. Because every step checks contains before fetching,
   * a workspace shared by the schema, the txform and the libraries is loaded once; for example,
   * with all three in workspace W, only the schema step fetches W. A null revision gives an entity
   * with a null object and no references.
   */
  private RSEntityRemote<RSRevision<RSSchemaContent>> getRSEntityRemote(RSRevision<RSSchemaContent> aRevision) throws RSException {
    RSEntityRemote<RSRevision<RSSchemaContent>> entity = new RSEntityRemote<RSRevision<RSSchemaContent>>();
    entity.setObject(aRevision);
    if (aRevision != null) {
      String schemaID = aRevision.getDescriptor();
      RSSchema schema = null;
      if ((schemaID != null) && !entity.contains(schemaID)) {
        schema = schemaService.getByID(schemaID);
        entity.add(schemaID, schema);
        if (schema != null) {
          String workspaceID = schema.getWorkspace();
          if ((workspaceID != null) && !entity.contains(workspaceID)) {
            entity.add(workspaceID, workspaceService.getByID(workspaceID));
          }
        }
      }
      if (aRevision.getContent() != null) {
        // The txform and library chains run only when the revision has content; a null list of
        // library revision IDs is treated as having no libraries.
        entity = addTXFormRevisionReferenceObjects(entity, aRevision.getContent().getTxformRevision());
        List<String> libraryRevisionIDs = aRevision.getContent().getLibraryRevisions();
        if (libraryRevisionIDs != null) {
          for (String next: libraryRevisionIDs) {
            entity = addLibraryRevisionReferenceObjects(entity, next);
          }
        }
        entity = addExtensionsReferenceObjects(entity, aRevision.getContent(), schema);
        // The schema found above serves as the workspace object for the data readers; it stays
        // null when the revision has no descriptor.
        entity = addResourceReferenceObjects(entity, aRevision.getContent(), schema);
        entity = addTestDataReferenceObjects(entity, aRevision.getContent(), schema);
      }
    }
    return entity;
  }

  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> create(RSRevision<RSSchemaContent> aRevision)
      throws RSException {
    return getRSEntityRemote(revisionService.create(aRevision));
  }

  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> createAndTest(RSRevision<RSSchemaContent> aRevision)
      throws RSException {
    return getRSEntityRemote(revisionService.createAndTest(aRevision));
  }

  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> copy(String aID, String aVersion) throws RSException {
    return getRSEntityRemote(revisionService.copy(aID, aVersion));
  }

  /**
   * First tries the update that requires proof of a held lock. If that fails with a lock-service
   * exception, it retries the plain update. Only a max-locks failure from that second attempt is
   * rewritten to include the current lock owners; any other exception from either attempt
   * propagates unchanged.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> update(RSRevision<RSSchemaContent> aRevision)
      throws RSException {
    try {
      return getRSEntityRemote(revisionService.updateLocked(aRevision));
    } catch (RSLockServiceException e) {
      try {
        // versuche ohne Sperrnachweis
        return getRSEntityRemote(revisionService.update(aRevision));
      }
      catch (RSMaxLocksNumberReachedException ex) {
        List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
        throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
      }
    }
  }

  /**
   * Same fallback as update, but both attempts also run the revision's tests.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> updateAndTest(RSRevision<RSSchemaContent> aRevision)
      throws RSException {
    try {
      return getRSEntityRemote(revisionService.updateLockedAndTest(aRevision));
    } catch (RSLockServiceException e) {
      try {
        // versuche ohne Sperrnachweis
        return getRSEntityRemote(revisionService.updateAndTest(aRevision));
      }
      catch (RSMaxLocksNumberReachedException ex) {
        List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
        throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
      }
    }
  }
  
  /**
   * The revision is created before any lock attempt, so it exists even when this method ends by
   * throwing. Example: aTimeout 500 and aTriesNumber 3 clamp to 1000 ms and 3 tries, giving up to
   * three lock attempts with two sleeps of 1000 ms between them. Any exception from lock,
   * including a max-locks failure, is swallowed and simply counts as a failed try.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> createAndLock(RSRevision<RSSchemaContent> aRevision, long aTriesNumber, long aTimeout) throws RSException {
    RSEntityRemote<RSRevision<RSSchemaContent>> createdEntity = create(aRevision);
    long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT : aTimeout;
    timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT : timeout;
    long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES : aTriesNumber;
    tries = tries > MAX_TRIES ? MAX_TRIES : tries;
    for (int i = 0; i < tries; i++) {
      try {
        return lock(createdEntity.getObject().getID());
      }
      catch (Exception e) {
        // nop
      }
      // The sleep is skipped after the last try, so n tries wait at most n-1 times.
      if (i+1 < tries) {
        // nur warten, wenn wir noch nicht am Ende sind
        try {
          Thread.sleep(timeout);
        }
        catch (InterruptedException ie) {
          // Restores the interrupt flag for the caller and stops retrying; control then falls
          // through to the lock-failure exception.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    // Reached when all tries fail or the wait is interrupted; the exception carries an error code
    // and the created revision's ID under the key rev.
    throw new RSLockServiceException("cannot lock schema-revision after create[{{rev}}]").code("rs.schema-revision.lock-after-create").add("rev", createdEntity.getObject().getID());
  }

  /**
   * The entity returned by update is discarded; on success the result comes from lock, which
   * rebuilds the entity from the locked revision. Timeout and tries are clamped exactly as in
   * createAndLock, and update failures are thrown before any lock attempt.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> updateAndLock(RSRevision<RSSchemaContent> aRevision, long aTriesNumber, long aTimeout) throws RSException {
    update(aRevision);
    long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT : aTimeout;
    timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT : timeout;
    long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES : aTriesNumber;
    tries = tries > MAX_TRIES ? MAX_TRIES : tries;
    for (int i = 0; i < tries; i++) {
      try {
        return lock(aRevision.getID());
      }
      catch (Exception e) {
        // nop
      }
      if (i+1 < tries) {
        // nur warten, wenn wir noch nicht am Ende sind
        try {
          Thread.sleep(timeout);
        }
        catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    throw new RSLockServiceException("cannot lock schema-revision after update[{{rev}}]").code("rs.schema-revision.lock-after-update").add("rev", aRevision.getID());
  }

  /**
   * Joins owners with ", " and trims the trailing separator: ["anna","ben"] becomes "anna, ben, "
   * and then "anna, ben". An empty list stays the empty string because the length check blocks the
   * trim.
   */
  private String getLocksOwnersString(List<String> aLocksOwners) {
    StringBuffer locksOwnersString = new StringBuffer();
    for (String next: aLocksOwners) {
      locksOwnersString.append(next + ", ");
    }
    
    if (locksOwnersString.length() >= 2) {
      locksOwnersString.delete(locksOwnersString.length()-2, locksOwnersString.length());
    }

    return locksOwnersString.toString();
  }

  /**
   * Maps each supported status to its own service transition; ACCEPTED and REJECTED use the
   * by-design variants. Any other status raises an RSException naming the status and the revision,
   * and a null status makes the enum switch throw a NullPointerException. Max-locks failures from
   * any transition are enriched with the lock owners.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> setRevisionStatus(String aID,
      RSRevisionStatus aStatus) throws RSException {
    RSEntityRemote<RSRevision<RSSchemaContent>> remote = null;
    
    try {
      switch (aStatus) {
      case EDIT:
        remote =
          getRSEntityRemote(revisionService.switchToEdit(aID));
        break;
      case TEST:
        remote =
          getRSEntityRemote(revisionService.switchToTest(aID));
        break;
      case ACCEPTED:
        remote =
          getRSEntityRemote(revisionService.switchToAcceptedByDesign(aID));
        break;
      case REJECTED:
        remote =
          getRSEntityRemote(revisionService.switchToRejectedByDesign(aID));
        break;
      case DEPRECATED:
        remote =
          getRSEntityRemote(revisionService.switchToDeprecated(aID));
        break;
      default:
        throw new RSException("illegal status[" + aStatus + "] change for schema-revision[" + aID + "]");
      }
      
      return remote;
    }
    catch (RSMaxLocksNumberReachedException e) {
      List<String> locksOwners = revisionService.getLocksOwners(aID);
      throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
    }
  }

  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> getByID(String aID)
      throws RSException {
    return getRSEntityRemote(revisionService.getByID(aID));
  }

  /**
   * Releases the given locks before reading, so the returned entity shows the revision after the
   * release.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> releaseLocksAndGetByID(String aID, List<String> aLocks) throws RSException {
    revisionService.releaseLocks(aID, aLocks);
    return getRSEntityRemote(revisionService.getByID(aID));
  }
  
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> lock(String aID) throws RSException {
    try {
      return getRSEntityRemote(revisionService.lock(aID, true));
    }
    catch (RSMaxLocksNumberReachedException e) {
      List<String> locksOwners = revisionService.getLocksOwners(aID);
      throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
    }
  }
  
  /**
   * Wraps the relocked revision with RSEntityRemote.create rather than getRSEntityRemote, so the
   * referenced-object collection in this class is not applied to this result.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> relock(RSRevision<RSSchemaContent> aRevision) throws RSException {
    try {
      return RSEntityRemote.create(revisionService.relock(aRevision, true));
    }
    catch (RSMaxLocksNumberReachedException e) {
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
    return RSEntityRemote.create(revisionService.getLocksOwners(aID));
  }
  
  /**
   * A null lock list skips the check entirely. A failed check is stored under
   * CHECK_LOCKS_EXCEPTION, and the owner list is still fetched and set, so a single call reports
   * both the owners and the check outcome.
   */
  @Override
  public RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aID, List<String> aLocks) throws RSException {
    RSEntityRemote<List<String>> result = new RSEntityRemote<List<String>>();
    
    if (aLocks != null) {
      try {
        checkLocks(aID, aLocks);
      }
      catch (RSException e) {
        result.add(CHECK_LOCKS_EXCEPTION, e);
      }
    }
  
    result.setObject(revisionService.getLocksOwners(aID));
    
    return result;
  }
    
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
    try {
      return getRSEntityRemote(revisionService.switchToLifecyclePhase(aID, aPhase));
    }
    catch (RSMaxLocksNumberReachedException e) {
      List<String> locksOwners = revisionService.getLocksOwners(aID);
      throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
    }
  }

  /**
   * Returns the revision unchanged if it is already active and switches it otherwise, so repeated
   * calls are harmless. An ID with no revision raises an RSException before any switch.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> activate(String aID) throws RSException {
    RSRevision<RSSchemaContent> revision = revisionService.getByID(aID);
    if (revision == null) {
      throw new RSException("unknown schema-revision[" + aID + "]");
    }
    if (RSLifecyclePhase.ACTIVE.equals(revision.getPhase())) {
      // fertig
      return getRSEntityRemote(revision);
    }
    else {
      return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
    }
  }

  /**
   * Mirror of activate for the inactive phase, with the same unknown-ID check and the same
   * shortcut when nothing needs to change.
   */
  @Override
  public RSEntityRemote<RSRevision<RSSchemaContent>> deactivate(String aID) throws RSException {
    RSRevision<RSSchemaContent> revision = revisionService.getByID(aID);
    if (revision == null) {
      throw new RSException("unknown schema-revision[" + aID + "]");
    }
    if (RSLifecyclePhase.INACTIVE.equals(revision.getPhase())) {
      // fertig
      return getRSEntityRemote(revision);
    }
    else {
      return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
    }
  }

  /**
   * Returns only revisions in the active phases. The schema and its workspace are fetched and
   * added only when at least one revision matches, so an empty result carries no reference
   * objects.
   */
  @Override
  public RSEntityRemote<List<RSRevision<RSSchemaContent>>> getBySchema(String aSchema) throws RSException {
    RSEntityRemote<List<RSRevision<RSSchemaContent>>> entity = new RSEntityRemote<List<RSRevision<RSSchemaContent>>>();
    List<RSRevision<RSSchemaContent>> revisions = revisionService.getBySchemaAndPhases(aSchema, RSLifecyclePhase.ACTIVE_PHASES, true);
    entity.setObject(revisions);
    RSSchema schema = null;
    if (revisions.size() > 0) {
      schema = schemaService.getByID(aSchema);
      entity.add(aSchema, schema);
      if (schema != null) {
        String workspaceID = schema.getWorkspace();
        if ((workspaceID != null) && !entity.contains(workspaceID)) {
          entity.add(workspaceID, workspaceService.getByID(workspaceID));
        }
      }
    }
    return entity;
  }
  
  /**
   * Revisions of the same schema share a descriptor, so the contains check loads each schema, and
   * each schema's workspace, once no matter how many of its revisions match.
   */
  @Override
  public RSEntityRemote<List<RSRevision<RSSchemaContent>>> getByReferencesToTXFormRevisions(List<String> aTXFormRevisions) throws RSException {
    RSEntityRemote<List<RSRevision<RSSchemaContent>>> entity = new RSEntityRemote<List<RSRevision<RSSchemaContent>>>();
    List<RSRevision<RSSchemaContent>> revisions = revisionService.getByReferencesToTXFormRevisions(aTXFormRevisions);
    entity.setObject(revisions);
    for (RSRevision<RSSchemaContent> next: revisions) {
      if (!entity.contains(next.getDescriptor())) {
        RSSchema schema = schemaService.getByID(next.getDescriptor());
        entity.add(next.getDescriptor(), schema);
        if (schema != null) {
          if ((schema.getWorkspace() != null) && !entity.contains(schema.getWorkspace())) {
            entity.add(schema.getWorkspace(), workspaceService.getByID(schema.getWorkspace()));
          }
        }
      }
    }
    return entity;
  }

  /**
   * Same per-descriptor loading of schema and workspace as the txform variant, here for revisions
   * that reference any of the given library revisions.
   */
  @Override
  public RSEntityRemote<List<RSRevision<RSSchemaContent>>> getByReferencesToLibraryRevisions(List<String> aLibraryRevisions) throws RSException {
    RSEntityRemote<List<RSRevision<RSSchemaContent>>> entity = new RSEntityRemote<List<RSRevision<RSSchemaContent>>>();
    List<RSRevision<RSSchemaContent>> revisions = revisionService.getByReferencesToLibraryRevisions(aLibraryRevisions);
    entity.setObject(revisions);
    for (RSRevision<RSSchemaContent> next: revisions) {
      if (!entity.contains(next.getDescriptor())) {
        RSSchema schema = schemaService.getByID(next.getDescriptor());
        entity.add(next.getDescriptor(), schema);
        if (schema != null) {
          if ((schema.getWorkspace() != null) && !entity.contains(schema.getWorkspace())) {
            entity.add(schema.getWorkspace(), workspaceService.getByID(schema.getWorkspace()));
          }
        }
      }
    }
    return entity;
  }

  /**
   * The imported resource list is returned as is, with no reference objects attached.
   */
  @Override
  public RSEntityRemote<List<RSResource<? extends RSResourceContent>>> importResources(String aDataLocator) throws RSException {
    RSEntityRemote<List<RSResource<? extends RSResourceContent>>> entity = new RSEntityRemote<List<RSResource<? extends RSResourceContent>>>();
    List<RSResource<? extends RSResourceContent>> resources = revisionService.importResources(aDataLocator);
    entity.setObject(resources);
    return entity;
  }

  /**
   * Dependency setters; each must be called before the methods that use that service, or those
   * methods fail on a null field.
   */
  public void setLibraryService(LibraryService aLibraryService) {
    libraryService = aLibraryService;
  }

  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
    libraryRevisionService = aLibraryRevisionService;
  }

  public void setTxformService(TXFormService aTxformService) {
    txformService = aTxformService;
  }

  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    txformRevisionService = aTxformRevisionService;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    schemaService = aSchemaService;
  }

  public void setWorkspaceService(WorkspaceService aWorkspaceService) {
    workspaceService = aWorkspaceService;
  }

  public void setRevisionService(SchemaRevisionService aRevisionService) {
    revisionService = aRevisionService;
  }

  public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
    dataReaderFactory = aDataReaderFactory;
  }

  public void setMaxLocksReachedExceptionFactory(
      RSMaxLocksNumberReachedExceptionFactory aMaxLocksReachedExceptionFactory) {
    maxLocksReachedExceptionFactory = aMaxLocksReachedExceptionFactory;
  }

  public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
    resourceMergerFactory = aResourceMergerFactory;
  }

}
