/*
 * Keeps the revisions of a txform through their whole life: creating and copying them, updating
 * their fields, moving them through a revision status workflow (EDIT, TEST, REJECTED, ACCEPTED,
 * DEPRECATED) and a content status workflow tied to a job id, changing their lifecycle phase, and
 * deleting them. Most changing methods follow one path: take exclusive table locks, reload the
 * stored revision, check the allowed edge in the matching RSWorkFlow, rework the lock list, change
 * fields, validate, write through TXFormRevisionDAO, write a protocol record, and register an
 * after-commit callback that logs and fires the event. The accept shortcuts ask workFlow for the
 * shortest path to ACCEPTED and walk it through statesToCalls, so every step runs in one
 * serializable transaction and rolls back together. All collaborators arrive through the setters
 * and must be set before any call.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;
import de.welreren.rs.workspace.api.RSActiveReferenceException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLifecyclePhaseChangeException;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.RSLockableService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * TXForm revision service impl
 */
@Transactional(
        readOnly = false, 
        propagation = Propagation.REQUIRED,
        isolation = Isolation.SERIALIZABLE,
        rollbackFor = RSException.class)
public class TXFormRevisionServiceImpl extends RSLockableService<RSRevision<RSTXFormContent>> implements TXFormRevisionService {



    /**
     * Upper bound on the version length checked in validate; validate also uses it to cut the
     * description to its first 100 characters inside the too-long-description error.
     */
    private static final int VERSION_MAX_LENGTH = 100;
    /**
     * Upper bound on the description length checked in validate; the test is strictly greater
     * than, so 8000 characters pass and 8001 fail.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 8000;

    /**
     * Resolves a revision's descriptor to its parent txform for protocol records and parent-phase
     * checks, and supplies the txform table lock that create, copy and the phase switch take
     * before the revision lock.
     */
    private TXFormService txformService;
    /**
     * Used only by delete: locked, then asked for bundles that reference the revision in any
     * lifecycle phase.
     */
    private ProductionBundleService productionBundleService;
    /**
     * Storage for revisions; getEntityDAO returns it, so the inherited lock handling works on the
     * same table the methods here read and write.
     */
    private TXFormRevisionDAO txformRevisionDAO;
    /**
     * Used only by delete, which locks it and refuses to remove a revision that any schema
     * revision still references.
     */
    private SchemaRevisionService schemaRevisionService;
    /**
     * Source of the IDs given to revisions built by create and copy.
     */
    private SystemService systemService;
    /**
     * Graph of allowed revision status moves: the switchTo methods test single edges on it, the
     * accept shortcuts ask it for the shortest path to ACCEPTED.
     */
    private RSWorkFlow<RSRevisionStatus> workFlow;
    /**
     * Graph of allowed content status moves, checked by the reset, activate, complete and error
     * content methods.
     */
    private RSWorkFlow<RSTXFormContentStatus> contentWorkFlow;
    /**
     * Graph of allowed lifecycle phase moves; only switchToLifecyclePhase consults it.
     */
    private RSWorkFlow<RSLifecyclePhase> phaseWorkFlow;
    
    /**
     * Receives one audit record per successful change; each is written before the after-commit
     * callback is registered, while the transaction is still open.
     */
    private ProtocolWriter protocolWriter;


    /**
     * create map with all possible actions
     */
    public TXFormRevisionServiceImpl() {
        // Java runs field initializers before constructor statements, so statesToCalls is already
        // an empty HashMap here even though it is declared further down. Each entry binds a target
        // status to the switch method that enters it; createAndAccept, updateAndAccept,
        // updateLockedAndAccept and quickAccept look up every step of a workflow path in this map.
        statesToCalls.put(RSRevisionStatus.EDIT, (RSCallable<String, RSRevision<RSTXFormContent>>) id -> TXFormRevisionServiceImpl.this.switchToEdit(id));
        statesToCalls.put(RSRevisionStatus.REJECTED, (RSCallable<String, RSRevision<RSTXFormContent>>) id -> TXFormRevisionServiceImpl.this.switchToRejected(id));
        statesToCalls.put(RSRevisionStatus.TEST, (RSCallable<String, RSRevision<RSTXFormContent>>) id -> TXFormRevisionServiceImpl.this.switchToTest(id));
        statesToCalls.put(RSRevisionStatus.ACCEPTED, (RSCallable<String, RSRevision<RSTXFormContent>>) id -> TXFormRevisionServiceImpl.this.switchToAccepted(id));
        statesToCalls.put(RSRevisionStatus.DEPRECATED, (RSCallable<String, RSRevision<RSTXFormContent>>) id -> TXFormRevisionServiceImpl.this.switchToDeprecated(id));
    }

    /**
     * Map of status to calling switch to status method
     */
    private final Map<RSRevisionStatus, RSCallable<String, RSRevision<RSTXFormContent>>> statesToCalls = new HashMap<>();

    /**
     * Gives the inherited lock code the revision DAO; it returns null until setTxformRevisionDAO
     * has been called.
     */
    @Override
    protected EntityDAO<RSRevision<RSTXFormContent>> getEntityDAO() {
        return txformRevisionDAO;
    }

    /**
     * get protocol record
     * @param aRevision revision
     * @param aAction action
     * @param aMessage message
     * @return record
     * @throws RSException
     */
    private RSProtocolRecord getProtocolRecord(RSRevision<RSTXFormContent> aRevision, String aAction, String aMessage) throws RSException {
        // Builds the fields every audit entry shares: scope fixed to TXFORM-REVISION, object set
        // to the revision ID, workspace taken from the parent txform. The parent is looked up on
        // every call, so a descriptor that no longer resolves throws RSUnknownEntityException and
        // aborts the whole surrounding change, even after the DAO write.
        RSProtocolRecord record = new RSProtocolRecord();
        record.setAction(aAction);
        record.setScope("TXFORM-REVISION");
        record.setObject(aRevision.getID());
        RSTXForm txform = txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSUnknownEntityException("txform", aRevision.getDescriptor());
        }
        record.setWorkspace(txform.getWorkspace());
        record.setMessage(aMessage);
        return record;
    }

    /**
     * get protocol record
     * @param aRevision revision
     * @param aFrom from status
     * @param aTo to status
     * @return protocol record
     * @throws RSException
     */
    private RSProtocolRecord getProtocolRecord(RSRevision<RSTXFormContent> aRevision, RSRevisionStatus aFrom, RSRevisionStatus aTo) throws RSException {
        // Turns a status move into action UPDATE with a message such as "STATUS: EDIT -> TEST",
        // built from the enum toString values.
        return getProtocolRecord(aRevision, "UPDATE", new StringBuilder("STATUS: ").append(aFrom).append(" -> ").append(aTo).toString());
    }

    /**
     * get protocol record
     * @param aRevision revision
     * @param aFrom from phase
     * @param aTo to phase
     * @return protocol record
     * @throws RSException
     */
    private RSProtocolRecord getProtocolRecord(RSRevision<RSTXFormContent> aRevision, RSLifecyclePhase aFrom, RSLifecyclePhase aTo) throws RSException {
        // Turns a phase move into action PHASE-CHANGE with a message such as "PHASE: ACTIVE ->
        // INACTIVE".
        return getProtocolRecord(aRevision, "PHASE-CHANGE", new StringBuilder("PHASE: ").append(aFrom).append(" -> ").append(aTo).toString());
    }

    /**
     * get protocol record
     * @param aRevision revision
     * @param aAction action
     * @return protocol record
     * @throws RSException
     */
    private RSProtocolRecord getProtocolRecord(RSRevision<RSTXFormContent> aRevision, String aAction) throws RSException {
        // Entry with a null message, used for the CREATE, UPDATE and DELETE actions.
        return getProtocolRecord(aRevision, aAction, null);
    }

    @Override
    public RSRevision<RSTXFormContent> create(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // The null check comes before any lock, so a null argument fails with the coded error
            // without touching the tables.
            if (aRevision == null) {
                throw new RSException("illegal null-txform-revision").code("rs.txform-revision.invalid");
            }
            // get exclusive locks (also to prevent DEAD_LOCKS we have to lock the TXForm first!!!)
            txformService.getExclusiveLock();
            txformRevisionDAO.getExclusiveLock();
            // A new object is built rather than inserting aRevision, so the caller can't choose
            // ID, status or phase: the ID comes from systemService, status is always EDIT and
            // phase always ACTIVE; only descriptor, version, description, properties and the
            // content's data locator are taken over.
            RSRevision<RSTXFormContent> revision = new RSRevision<>();
            revision.init();
            revision.setID(systemService.getNextID());
            revision.setDescriptor(aRevision.getDescriptor());
            revision.setVersion(aRevision.getVersion());
            revision.setDescription(aRevision.getDescription());
            revision.setStatus(RSRevisionStatus.EDIT);
            revision.setPhase(RSLifecyclePhase.ACTIVE);
            // RS-JOB holds the job id that activate, complete and error compare against their
            // argument; removing it means a new revision carries no job id until
            // resetContentStatus sets one.
            revision.setProperties(aRevision.getProperties());
            // clear RS-JOB property if existing
            revision.getProperties().remove("RS-JOB");
            // Only the data locator is carried over: the content starts at NEW with no signature,
            // so it has to reach ANALYZED through the content status methods before switchToTest
            // accepts the revision. A null content in the input leaves the new revision without
            // content.
            if (aRevision.getContent() != null) {
                revision.setContent(new RSTXFormContent());
                revision.getContent().setStatus(RSTXFormContentStatus.NEW);
                revision.getContent().setDataLocator(aRevision.getContent().getDataLocator());
            }
            // Validation runs on the fully built object, so version uniqueness, field lengths and
            // the active parent txform are checked on the values that will be stored.
            validateBeforeCreate(revision);
            txformRevisionDAO.insert(revision);
            // The protocol record resolves the parent txform again; validateBeforeCreate has just
            // proven it exists, so this lookup succeeds within the same transaction.
            protocolWriter.write(getProtocolRecord(revision, "CREATE"));
            // Sets the transaction manager to synchronize only for actual transactions; the
            // registration below runs only when synchronization is active, otherwise no log line
            // or created event is produced at all.
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                // Logging and fireCreated are deferred to afterCompletion and run only for
                // STATUS_COMMITTED; on rollback nothing is fired, so listeners never learn of a
                // revision that was not stored.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(revision).append("] created").toString());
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

    @Override
    public RSRevision<RSTXFormContent> createAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // get exclusive locks (also to prevent DEAD_LOCKS we have to lock the TXForm first!!!)
            txformService.getExclusiveLock();
            txformRevisionDAO.getExclusiveLock();
            // create always returns a revision in EDIT, so the path below always starts at EDIT.
            RSRevision<RSTXFormContent> revision = create(aRevision);
            List<RSRevisionStatus> states;
            try {
                // If, for example, the shortest path from EDIT to ACCEPTED were [EDIT, TEST,
                // ACCEPTED], the loop below would call switchToTest and then switchToAccepted;
                // index 0 is skipped because it is the current status.
                states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.ACCEPTED);
                // Fewer than two entries means there is no move to make or no path was found; both
                // cases are treated as an error.
                if (states == null || states.size() < 2) {
                    throw new RuntimeException("internal error : at least two states expected");
                }
            } catch (Exception e) {
                throw new RuntimeException(new StringBuilder("internal error : could not calculate transition from[").append(revision.getStatus().toString()).
                        append("] to[").append(RSRevisionStatus.ACCEPTED.toString()).append("]").toString());
            }
            // Each switch reloads the revision by ID and checks its own direct edge and
            // preconditions again, so one failing step, such as TEST with content not yet
            // ANALYZED, aborts the whole sequence and rolls back the creation as well.
            for (int i = 1; i < states.size(); i++) {
                revision = statesToCalls.get(states.get(i)).call(revision.getID());
            }
            return revision;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> copy(String aID, String aVersion) throws RSException {
        try {
            // get exclusive lock
            txformService.getExclusiveLock();
            txformRevisionDAO.getExclusiveLock();
            // The source is read under the lock; an unknown ID fails before any new ID is drawn.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            RSRevision<RSTXFormContent> revision = new RSRevision<>();
            revision.init();
            revision.setID(systemService.getNextID());
            revision.setDescriptor(loaded.getDescriptor());
            // Only the version comes from the caller; descriptor and description come from the
            // source, so the copy belongs to the same txform and validateBeforeCreate rejects a
            // version already used there.
            revision.setVersion(aVersion);
            revision.setDescription(loaded.getDescription());
            revision.setStatus(RSRevisionStatus.EDIT);
            revision.setPhase(RSLifecyclePhase.ACTIVE);
            // Properties are copied entry by entry into a new RSProperties, so removing RS-JOB
            // from the copy leaves the source revision's properties as loaded.
            RSProperties p = new RSProperties();
            p.putAll(loaded.getProperties());
            // clear RS-JOB property if existing
            p.remove("RS-JOB");
            revision.setProperties(p);
            // The loaded content object is reused for the copy; clearing the signature and
            // resetting to NEW changes it in memory only, and since only the new revision is
            // inserted the stored source row keeps its content status.
            revision.setContent(loaded.getContent());
            if (revision.getContent() != null) {
                revision.getContent().setSignature(null);
                revision.getContent().setStatus(RSTXFormContentStatus.NEW);
            }
            validateBeforeCreate(revision);
            txformRevisionDAO.insert(revision);
            protocolWriter.write(getProtocolRecord(revision, "CREATE"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            // The log line names both the new revision and its source, which the
                            // callback captures as final locals.
                            log.info(new StringBuilder("txform revision[").append(revision).append("] created as copy of revision[").append(loaded).append("]").toString());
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

    @Override
    public RSRevision<RSTXFormContent> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
        try {
            // get exclusive locks (also to prevent DEAD_LOCKS we have to lock the TXForm first!!!)
            txformService.getExclusiveLock();
            txformRevisionDAO.getExclusiveLock();
            // Unlike create, the phase switch needs an existing revision; the source phase is read
            // from storage, not from the caller.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            RSLifecyclePhase loadedPhase = loaded.getPhase();
            // Only a single edge of phaseWorkFlow is allowed; a move with no direct edge fails
            // with RSLifecyclePhaseChangeException carrying both phases.
            if (!phaseWorkFlow.existsDirectTransition(loadedPhase, aPhase)) {
                throw new RSLifecyclePhaseChangeException("txform-revision", loaded.getID(), loadedPhase, aPhase);
            }
            // if lifecycle-phase change to active -> the belonging txform must be in active phase!!!
            if (RSLifecyclePhase.ACTIVE.equals(aPhase)) {
                RSTXForm txform = txformService.getByID(loaded.getDescriptor());
                if (txform == null) {
                    throw new RSUnknownEntityException("txform", loaded.getDescriptor());
                }
                if (!RSLifecyclePhase.ACTIVE.equals(txform.getPhase())) {
                    RSException e = new RSException("txform-revision[{{id}}] belongs to inactive txform[{{txform}}] -> can't switch lifecycle-phase to active");
                    e.code("rs.txform-revision.invalid-lifecyclephase-change.inactive-parent");
                    e.add("id", loaded.getID());
                    e.add("txform", loaded.getDescriptor());
                    throw e;
                }
            }
            // The lock list is trimmed and reacquired before the phase changes and released after
            // it, the same order every status and content switch in this class uses.
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.setPhase(aPhase);
            loaded.touch();
            releaseAllLocks(loaded);
            // Uses the phase-switch validation rather than validateBeforeUpdate, because
            // validateBeforeUpdate rejects any revision not in ACTIVE phase and would block every
            // move away from ACTIVE.
            validateBeforeLifecyclePhaseSwitch(loaded);
            txformRevisionDAO.update(loaded);
            // loadedPhase was read before setPhase, so the record shows the real old and new
            // phase.
            protocolWriter.write(getProtocolRecord(loaded, loadedPhase, aPhase));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] lifecycle phase updated ").append(loadedPhase).append(" -> ").append(aPhase).
                                    toString());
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



    /**
     * update loaded revision
     * @param aLoaded loaded revision
     * @param aUpdate update revision
     * @param aRemoteCall if TRUE -> update called via API, FALSE -> updated internally
     * @return updated revision
     * @throws RSException
     */
    private RSRevision<RSTXFormContent> updateLoaded(RSRevision<RSTXFormContent> aLoaded, RSRevision<RSTXFormContent> aUpdate, boolean aRemoteCall) throws RSException {
        // Merges aUpdate into aLoaded: only description, properties and content can change;
        // version, descriptor, status and phase of the stored revision are kept whatever aUpdate
        // holds.
        try {
            // merge the lock list with the loaded data to keep up the lock list
            protractLocks(aLoaded, aUpdate.getLocks());
            // Field updates are only allowed in EDIT; a revision in TEST, ACCEPTED or any other
            // status fails with rs.txform-revision.invalid-update-status, and the rollback also
            // undoes the lock merge done just before.
            if (!RSRevisionStatus.EDIT.equals(aLoaded.getStatus())) {
                RSException e = new RSException("can not update txform-revision[{{rev}}] in status[{{status}}]");
                e.code("rs.txform-revision.invalid-update-status");
                e.add("rev", aLoaded.toString());
                e.add("status", aLoaded.getStatus().toString());
                throw e;
            }
            // touch to update timestamp
            aLoaded.touch();
            // allowed updates
            aLoaded.setDescription(aUpdate.getDescription());
            // clear RS-JOB property if existing
            aUpdate.getProperties().remove("RS-JOB");
            // add/remove/update properties
            aLoaded.addProperties(aUpdate.getProperties());
            // do not replace the whole content in case of remote call
            if (aRemoteCall) {
                // A remote update merges content rather than replacing it; when the update carries
                // no content, the stored content stays as it is.
                if (aUpdate.getContent() != null) {
                    // With valid stored content, only the data locator is swapped, while status
                    // and signature stay. When the stored content is absent or its signature is
                    // not valid, it is replaced by fresh NEW content with the new locator, and the
                    // ERROR-* and VALIDATION-MESSAGES properties of an earlier analysis are
                    // dropped.
                    if (aLoaded.getContent() != null) {
                        aLoaded.getContent().setDataLocator(aUpdate.getContent().getDataLocator());
                    }
                    if (aLoaded.getContent() == null || !aLoaded.getContent().isSignatureValid()) {
                        // no valid content -> reset content with the new data locator
                        aLoaded.setContent(new RSTXFormContent());
                        aLoaded.getContent().setStatus(RSTXFormContentStatus.NEW);
                        aLoaded.getContent().setDataLocator(aUpdate.getContent().getDataLocator());
                        // remove any error from previous analysing processes
                        aLoaded.getProperties().remove("ERROR-CODE");
                        aLoaded.getProperties().remove("ERROR-TEMPLATE");
                        aLoaded.getProperties().remove("ERROR-PROPERTIES");
                        aLoaded.getProperties().remove("ERROR");
                        aLoaded.getProperties().remove("VALIDATION-MESSAGES");
                    }
                }
            } else {
                // internal update: replace the content but keep the previous content status
                RSTXFormContentStatus oldContentStatus = RSTXFormContentStatus.NEW;
                // An internal update replaces the content object wholesale but copies the previous
                // content status onto it, or NEW when there was no content, so content status can
                // only be moved by the content status methods.
                if (aLoaded.getContent() != null) {
                    oldContentStatus = aLoaded.getContent().getStatus();
                }
                aLoaded.setContent(aUpdate.getContent());
                if (aLoaded.getContent() != null) {
                    aLoaded.getContent().setStatus(oldContentStatus);
                }
            }
            // Locks are released before validation and the DAO write, so the row is stored with
            // the lock list left by releaseAllLocks.
            releaseAllLocks(aLoaded);
            // validateBeforeUpdate also requires ACTIVE phase and an existing parent txform, so an
            // update on an inactive revision fails here after all merging.
            validateBeforeUpdate(aLoaded);
            txformRevisionDAO.update(aLoaded);
            protocolWriter.write(getProtocolRecord(aLoaded, "UPDATE"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform revision[").append(aLoaded).append("] updated").toString());
                            fireUpdated(aLoaded);
                        }
                    }
                });
            }
            // The returned object is the stored revision with the merge applied, not the caller's
            // aRevision.
            return aLoaded;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
   }

    /**
     * do the update with content called locked (see remote API) or unlocked (see internal API)
     *
     * @param aRevision     revision to update (must not be NULL)
     * @param aCallable callable for checking
     * @param aLocked       if called locked
     * @param aRemoteCall   if TRUE -> update called via API, FALSE -> updated internally
     * @return updated revision
     */
    private RSRevision<RSTXFormContent> doUpdate(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable, boolean aLocked,
                                                 boolean aRemoteCall) throws RSException {
        // Shared body for all four update entry points: aLocked picks whether the caller must
        // already hold the lock, aRemoteCall picks merge or replace semantics in updateLoaded.
        try {
            if (aRevision == null) {
                throw new RSException("illegal null-txform-revision").code("rs.txform-revision.invalid");
            }
            // get exclusive lock
            txformRevisionDAO.getExclusiveLock();
            // The revision is reloaded by ID under the lock; aRevision only supplies the changes
            // and, on the locked path, the lock list to merge.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aRevision.getID());
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aRevision.getID());
            }
            // The check callable sees the stored state before anything changes and vetoes by
            // throwing; the empty callable used by update, updateLocked, updateRemote and
            // updateLockedRemote accepts everything.
            aCallable.call(loaded);  // in case of exception we leave TX
            // Callers without a lock get checkConcurrentModification run against the stored and
            // submitted revision first; then the stored lock list is trimmed, reacquired and
            // copied into aRevision, so updateLoaded merges a list that already matches storage.
            if (!aLocked) {
                checkConcurrentModification(loaded, aRevision);
                // clear all locks (also the one of requesting user) as he will not lock the rev -> but keep the lock of other user's
                trimLocks(loaded);
                // set own locks as we have a new update here
                acquireLocks(loaded);
                // set the new lock list (again we have already aqired it)
                aRevision.setLocks(loaded.getLocks());
            }
            return updateLoaded(loaded, aRevision, aRemoteCall);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    /**
     * delegate doUpdate (see params)
     *
     * @param aRevision update-revision
     * @param aCallable callable for checking (executed BEFORE real update WITHIN SAME TX)
     * @param aRemoteCall if is RemoteCall (see updateLoaded)
     * @return updated revision
     * @throws RSException
     */
    private RSRevision<RSTXFormContent> doUpdate(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable, boolean aRemoteCall) throws RSException {
        try {
            // Unlocked variant: passes aLocked as false, so doUpdate runs the concurrency check
            // and rebuilds the lock list itself.
            return doUpdate(aRevision, aCallable, false, aRemoteCall);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    /**
     * delegate doUpdateLocked (see params)
     *
     * @param aRevision update-revision
     * @param aCallable callable for checking (executed BEFORE real update WITHIN SAME TX)
     * @param aRemoteCall if is RemoteCall (see updateLoaded)
     * @return updated revision
     * @throws RSException
     */
    private RSRevision<RSTXFormContent> doUpdateLocked(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable, boolean aRemoteCall) throws RSException {
        try {
            // Locked variant: passes aLocked as true, so the caller's own lock list is merged as
            // sent, without a concurrency check.
            return doUpdate(aRevision, aCallable, true, aRemoteCall);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> update(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // Internal update without a held lock; aRemoteCall false means the content object is
            // replaced while its status is kept.
            return doUpdate(aRevision, getEmptyRSCallable(), false);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> updateLocked(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // Internal update by a caller that already holds the lock; content is replaced as in
            // update.
            return doUpdateLocked(aRevision, getEmptyRSCallable(), false);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    /**
     * protract locks
     * @param aID id of txform-revision to protract locks for
     * @param aLocks lock list to protract with
     * @throws RSException
     */
    @Override
    public void protractLocks(String aID, List<String> aLocks) throws RSException {
        // Extends the given locks on the revision through the shared lock logic.
        doProtractLocks(aID, aLocks);
    }

    /**
     * Overrides the class default with a read-only transaction, since checking locks changes
     * nothing.
     */
    @Override
    @Transactional(
            readOnly = true,
            propagation = Propagation.REQUIRED,
            isolation = Isolation.SERIALIZABLE,
            rollbackFor = RSException.class)
    public void checkLocks(String aID, List<String> aLocks) throws RSException {
        doCheckLocks(aID, aLocks);
    }

    @Override
    public RSRevision<RSTXFormContent> releaseLocks(String aID, List<String> aLocks) throws RSException {
        // Releases the named locks and returns the revision as the shared lock logic leaves it.
        return doReleaseLocks(aID, aLocks);
    }

    @Override
    protected String buildResourceID(String aID) {
        // Prefixes the revision ID for lock resources, for example ID 42 becomes "tx-r:42".
        return new StringBuilder("tx-r:").append(aID).toString();
    }

    @Override
    protected String getEntityTag() {
        // Entity name used by the shared lock logic, matching the name in this class's
        // RSUnknownEntityException calls.
        return "txform-revision";
    }

    @Override
    public List<String> getLocksOwners(String aID) throws RSException {
        // Lists the current lock owners; getByID and the txform queries clear locks on their
        // results, so this is the way to read them.
        return doGetLocksOwners(aID);
    }

    @Override
    public RSRevision<RSTXFormContent> updateRemote(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // Remote update without a held lock: content is merged, keeping a validly signed
            // analysed content and only swapping its data locator.
            return doUpdate(aRevision, getEmptyRSCallable(), true);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        // Accept shortcut whose check callable accepts everything.
        return updateAndAccept(aRevision, getEmptyRSCallable());
    }

    @Override
    public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        try {
            // get exclusive lock
            txformRevisionDAO.getExclusiveLock();
            // Updates with remote merge semantics, then walks the revision to ACCEPTED;
            // updateLoaded only succeeds in EDIT, so the path always starts at EDIT.
            RSRevision<RSTXFormContent> revision = doUpdate(aRevision, aCallable, true);
            List<RSRevisionStatus> states;
            try {
                states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.ACCEPTED);
                if (states == null || states.size() < 2) {
                    throw new RuntimeException("internal error : at least two states expected");
                }
            } catch (Exception e) {
                // Unlike createAndAccept, a failed path lookup here becomes an RSException naming
                // the current status.
                throw new RSException(new StringBuilder("not possible to set to accepted from actual state[").append(revision.getStatus().toString()).append("]").toString());
            }
            for (int i = 1; i < states.size(); i++) {
                // Each step reloads the revision by ID, so every switch sees the result of the
                // update and of the step before it within the same transaction.
                revision = statesToCalls.get(states.get(i)).call(revision.getID());
            }
            return revision;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedRemote(RSRevision<RSTXFormContent> aRevision) throws RSException {
        try {
            // Remote merge update by a caller that already holds the lock.
            return doUpdateLocked(aRevision, getEmptyRSCallable(), true);
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        // Locked accept shortcut whose check callable accepts everything.
        return updateLockedAndAccept(aRevision, getEmptyRSCallable());
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        try {
            // get exclusive lock
            txformRevisionDAO.getExclusiveLock();
            // Locked variant of updateAndAccept: the caller's lock list is merged as sent, then
            // the same path to ACCEPTED is walked.
            RSRevision<RSTXFormContent> revision = doUpdateLocked(aRevision, aCallable, true);
            List<RSRevisionStatus> states;
            try {
                states = workFlow.getShortestTransitionPath(revision.getStatus(), RSRevisionStatus.ACCEPTED);
                if (states == null || states.size() < 2) {
                    throw new RuntimeException("internal error : at least two states expected");
                }
            } catch (Exception e) {
                throw new RSException(new StringBuilder("not possible to set to accepted from actual state[").append(revision.getStatus().toString()).append("]").toString());
            }
            for (int i = 1; i < states.size(); i++) {
                revision = statesToCalls.get(states.get(i)).call(revision.getID());
            }
            return revision;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> quickAccept(String aID) throws RSException {
        // Accept shortcut without an update and with an accept-all check.
        return quickAccept(aID, getEmptyRSCallable());
    }

    @Override
    public RSRevision<RSTXFormContent> quickAccept(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        try {
            // get exclusive lock
            txformRevisionDAO.getExclusiveLock();
            // No fields change here; the revision is loaded only to run the check callable and to
            // find the start of the path.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            aCallable.call(loaded);
            List<RSRevisionStatus> states;
            try {
                // The path starts at whatever status is stored, so a revision already in ACCEPTED
                // yields fewer than two states and fails.
                states = workFlow.getShortestTransitionPath(loaded.getStatus(), RSRevisionStatus.ACCEPTED);
                if (states == null || states.size() < 2) {
                    throw new RuntimeException("internal error : at least two states expected");
                }
            } catch (Exception e) {
                throw new RSException(new StringBuilder("not possible to set to accepted from actual state[").append(loaded.getStatus().toString()).append("]").toString());
            }
            // Stays null only if the loop never runs, which the size check rules out; the result
            // of the last switch, the ACCEPTED revision, is returned.
            RSRevision<RSTXFormContent> revision = null;
            for (int i = 1; i < states.size(); i++) {
                revision = statesToCalls.get(states.get(i)).call(aID);
            }
            return revision;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    public RSRevision<RSTXFormContent> switchToEdit(String aID) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            // Each status switch loads by ID under the revision table lock only; the txform table
            // is not locked here.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            RSRevisionStatus loadedStatus = loaded.getStatus();
            RSRevisionStatus newStatus = RSRevisionStatus.EDIT;
            // Only one direct edge of workFlow is allowed; moves across several states go through
            // the accept shortcuts, which chain these switch methods.
            if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.setStatus(newStatus);
            releaseAllLocks(loaded);
            // validateBeforeUpdate rejects revisions outside ACTIVE phase, so status changes are
            // only possible on active revisions.
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            // loadedStatus was captured before setStatus, so the record reads "STATUS: <old> ->
            // EDIT".
            protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            // The callback logs the old and new status and fires the updated event
                            // only after commit.
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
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
    public RSRevision<RSTXFormContent> switchToTest(String aID) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            // The edge check comes before the content check, so a forbidden move is reported as a
            // status change error even when the content would also fail.
            RSRevisionStatus loadedStatus = loaded.getStatus();
            RSRevisionStatus newStatus = RSRevisionStatus.TEST;
            if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision", loaded.getID(), loadedStatus, newStatus);
            }
            // TEST needs content in ANALYZED: a revision without content fails with a plain
            // message, one whose content is in any other status fails with the coded exception
            // carrying status and ID.
            if (loaded.getContent() == null) {
                throw new RSException("no content status");
            }
            if (!RSTXFormContentStatus.ANALYZED.equals(loaded.getContent().getStatus())) {
                RSException e = new RSException("txform-revision-content in status[{{status}}] -> can't TEST txform-revision[{{id}}]");
                e.code("rs.txform-revision.invalid-status-change.test.invalid-content-status");
                e.add("status", loaded.getContent().getStatus().toString());
                e.add("id", loaded.getID());
                throw e;
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.setStatus(newStatus);
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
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
    public RSRevision<RSTXFormContent> switchToRejected(String aID) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            RSRevisionStatus loadedStatus = loaded.getStatus();
            // Unlike TEST, rejection has no content precondition; only the workflow edge and the
            // ACTIVE phase check in validateBeforeUpdate apply.
            RSRevisionStatus newStatus = RSRevisionStatus.REJECTED;
            if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.setStatus(newStatus);
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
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

    /**
     * Accept-all check that returns null and never throws; a new instance is created on each call.
     */
    private RSCallable<RSRevision<RSTXFormContent>, Void> getEmptyRSCallable() {
        return new RSCallable<RSRevision<RSTXFormContent>, Void>() {
            @Override
            public Void call(RSRevision<RSTXFormContent> aRevision) throws RSException {
                return null;
            }
        };
    }

    @Override
    public RSRevision<RSTXFormContent> switchToAccepted(String aID) throws RSException {
        // Plain acceptance with a check that accepts everything; statesToCalls uses this overload.
        return switchToAccepted(aID, getEmptyRSCallable());
    }

    @Override
    public RSRevision<RSTXFormContent> switchToAccepted(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            // The callable runs before the edge check, so it sees the revision in its previous
            // status and can veto the acceptance by throwing.
            aCallable.call(loaded);
            RSRevisionStatus loadedStatus = loaded.getStatus();
            RSRevisionStatus newStatus = RSRevisionStatus.ACCEPTED;
            if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.setStatus(newStatus);
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            // An ACCEPTED revision can no longer be changed by updateLoaded or the content status
            // methods, since those require EDIT.
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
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
    public RSRevision<RSTXFormContent> switchToDeprecated(String aID) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            // Deprecation follows the same steps as the other switches; which statuses may move to
            // DEPRECATED is decided only by workFlow.
            RSRevisionStatus loadedStatus = loaded.getStatus();
            RSRevisionStatus newStatus = RSRevisionStatus.DEPRECATED;
            if (!workFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.setStatus(newStatus);
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, loadedStatus, newStatus));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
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
    public RSRevision<RSTXFormContent> resetContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            // The content status methods use the revision table lock only and work on the stored
            // revision, never on caller data.
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            // All four content status methods require the revision to be in EDIT, matching the
            // rule for field updates.
            if (!RSRevisionStatus.EDIT.equals(loaded.getStatus())) {
                RSException e = new RSException("can not update txform-revision[{{rev}}] in status[{{status}}]");
                e.code("rs.txform-revision.invalid-update-status");
                e.add("rev", loaded.toString());
                e.add("status", loaded.getStatus().toString());
                throw e;
            }
            // old content status
            if (loaded.getContent() == null) {
                throw new RSException("cannot set content-status in null-content");
            }
            RSTXFormContentStatus loadedStatus = loaded.getContent().getStatus();
            RSTXFormContentStatus newStatus = RSTXFormContentStatus.NEW;
            // special case STATUS == NULL -> no transition check
            if (loadedStatus != null) {
                // Only a stored content status of null skips the edge check, so content without a
                // status can always be reset to NEW; any other status needs a direct edge to NEW
                // in contentWorkFlow.
                if (!contentWorkFlow.existsDirectTransition(loadedStatus, newStatus)) {
                    throw new RSStatusChangeException("txform-revision-content", loaded.getID(), loadedStatus, newStatus);
                }
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.getContent().setStatus(newStatus);
            loaded.getContent().setStatusMessage(aMessage);
            // A fresh RSProperties holding only RS-JOB is merged through addProperties; that
            // stored job id is what activate, complete and error later have to match.
            RSProperties properties = new RSProperties();
            // add job-id to param
            properties.put("RS-JOB", aJobID);
            loaded.addProperties(properties);
            // remove any error from previous analysing processes
            loaded.getProperties().remove("ERROR-CODE");
            loaded.getProperties().remove("ERROR-TEMPLATE");
            loaded.getProperties().remove("ERROR-PROPERTIES");
            loaded.getProperties().remove("ERROR");
            loaded.getProperties().remove("VALIDATION-MESSAGES");
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            // The protocol record carries a fixed message, not aMessage, which is stored only on
            // the content.
            protocolWriter.write(getProtocolRecord(loaded, "UPDATE", "reset content status"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] content status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
                            // Listeners receive CONTENT-STATUS-CHANGED=TRUE, which separates
                            // content status changes from plain updates fired without properties.
                            RSProperties properties = new RSProperties();
                            properties.put("CONTENT-STATUS-CHANGED", "TRUE");
                            fireUpdated(loaded, properties);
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
    public RSRevision<RSTXFormContent> activateContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            if (!RSRevisionStatus.EDIT.equals(loaded.getStatus())) {
                RSException e = new RSException("can not update txform-revision[{{rev}}] in status[{{status}}]");
                e.code("rs.txform-revision.invalid-update-status");
                e.add("rev", loaded.toString());
                e.add("status", loaded.getStatus().toString());
                throw e;
            }
            // old content status
            if (loaded.getContent() == null) {
                throw new RSException("cannot set content-status in null-content");
            }
            RSTXFormContentStatus loadedStatus = loaded.getContent().getStatus();
            RSTXFormContentStatus newStatus = RSTXFormContentStatus.ANALYZING;
            // No null special case here: the stored status goes to the workflow as is, so only
            // statuses with a direct edge to ANALYZING can move on.
            if (!contentWorkFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision-content", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            // The status is set before the job id check; a mismatch throws before the DAO write
            // and the RSException rolls back the transaction, so the in-memory change is never
            // stored.
            loaded.getContent().setStatus(newStatus);
            loaded.getContent().setStatusMessage(aMessage);
            // check job-id to ensure consistency
            RSProperties properties = loaded.getProperties();
            String loadedJobID = properties.getProperty("RS-JOB");
            // The job id must equal the RS-JOB value stored by resetContentStatus; after a reset
            // with "j1", a call with "j2" or with null fails, so only the job that reset the
            // content can move it forward.
            if (aJobID == null || !aJobID.equals(loadedJobID)) {
                throw new RSException(new StringBuilder("cannot activate content status -> loaded-job-id[").append(loadedJobID).append("] vs. argument-job-id[").
                        append(aJobID).append("]").toString());
            }
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, "UPDATE", "activate content status"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] content status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
                            RSProperties properties = new RSProperties();
                            properties.put("CONTENT-STATUS-CHANGED", "TRUE");
                            fireUpdated(loaded, properties);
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
    public RSRevision<RSTXFormContent> completeContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            if (!RSRevisionStatus.EDIT.equals(loaded.getStatus())) {
                RSException e = new RSException("can not update txform-revision[{{rev}}] in status[{{status}}]");
                e.code("rs.txform-revision.invalid-update-status");
                e.add("rev", loaded.toString());
                e.add("status", loaded.getStatus().toString());
                throw e;
            }
            // old content status
            if (loaded.getContent() == null) {
                throw new RSException("cannot set content-status in null-content");
            }
            RSTXFormContentStatus loadedStatus = loaded.getContent().getStatus();
            RSTXFormContentStatus newStatus = RSTXFormContentStatus.ANALYZED;
            // Completion needs a direct edge into ANALYZED from the stored status, which
            // switchToTest later requires.
            if (!contentWorkFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision-content", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.getContent().setStatus(newStatus);
            loaded.getContent().setStatusMessage(aMessage);
            // check job-id to ensure consistency
            RSProperties properties = loaded.getProperties();
            String loadedJobID = properties.getProperty("RS-JOB");
            if (aJobID == null || !aJobID.equals(loadedJobID)) {
                throw new RSException(new StringBuilder("cannot complete content status -> loaded-job-id[").append(loadedJobID).append("] vs. argument-job-id[").
                        append(aJobID).append("]").toString());
            }
            // The signature is built after the content reaches ANALYZED; checkLockable and the
            // remote branch of updateLoaded both test isSignatureValid.
            loaded.getContent().setSignature(loaded.getContent().buildSignature());
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, "UPDATE", "complete content status"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] content status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
                            RSProperties properties = new RSProperties();
                            properties.put("CONTENT-STATUS-CHANGED", "TRUE");
                            fireUpdated(loaded, properties);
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
    public RSRevision<RSTXFormContent> errorContentStatus(String aID, String aJobID, RSProperties aProperties, String aMessage) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            RSRevision<RSTXFormContent> loaded = txformRevisionDAO.selectByID(aID);
            if (loaded == null) {
                throw new RSUnknownEntityException("txform-revision", aID);
            }
            if (!RSRevisionStatus.EDIT.equals(loaded.getStatus())) {
                RSException e = new RSException("can not update txform-revision[{{rev}}] in status[{{status}}]");
                e.code("rs.txform-revision.invalid-update-status");
                e.add("rev", loaded.toString());
                e.add("status", loaded.getStatus().toString());
                throw e;
            }
            // old content status
            if (loaded.getContent() == null) {
                throw new RSException("cannot set content-status in null-content");
            }
            RSTXFormContentStatus loadedStatus = loaded.getContent().getStatus();
            RSTXFormContentStatus newStatus = RSTXFormContentStatus.ERROR;
            // Moving to ERROR also needs a direct edge in contentWorkFlow from the stored status.
            if (!contentWorkFlow.existsDirectTransition(loadedStatus, newStatus)) {
                throw new RSStatusChangeException("txform-revision-content", loaded.getID(), loadedStatus, newStatus);
            }
            // clear locks
            trimLocks(loaded);
            acquireLocks(loaded);
            loaded.touch();
            loaded.getContent().setStatus(newStatus);
            loaded.getContent().setStatusMessage(aMessage);
            // check job-id to ensure consistency
            RSProperties properties = loaded.getProperties();
            String loadedJobID = properties.getProperty("RS-JOB");
            if (aJobID == null || !aJobID.equals(loadedJobID)) {
                throw new RSException(new StringBuilder("cannot set content status to error-> loaded-job-id[").append(loadedJobID).append("] vs. argument-job-id[").
                        append(aJobID).append("]").toString());
            }
            // A signature is built for ERROR as well, so checkLockable lets remote callers lock a
            // revision whose analysis failed.
            loaded.getContent().setSignature(loaded.getContent().buildSignature());
            // Caller-supplied error properties are merged after the job id check; a later
            // resetContentStatus or remote content replacement removes the ERROR-* keys again.
            loaded.addProperties(aProperties);
            releaseAllLocks(loaded);
            validateBeforeUpdate(loaded);
            txformRevisionDAO.update(loaded);
            protocolWriter.write(getProtocolRecord(loaded, "UPDATE", "error content status"));
            txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCompletion(int aStatus) {
                        if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                            log.info(new StringBuilder("txform-revision[").append(loaded).append("] content status updated ").append(loadedStatus).append(" -> ").append(newStatus).toString());
                            RSProperties properties = new RSProperties();
                            properties.put("CONTENT-STATUS-CHANGED", "TRUE");
                            fireUpdated(loaded, properties);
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
    protected void checkLockable(RSRevision<RSTXFormContent> aRevision, boolean aRemoteCall) throws RSException {
        // Local callers may lock in any state. Remote callers need EDIT, a valid signature and
        // content in ANALYZED or ERROR, that is content whose analysis has finished; EDIT with
        // content in ANALYZING is refused.
        if (!aRemoteCall) {
            // locking allowed for all states in local case
            return;
        }
        // remote case
        if (RSRevisionStatus.EDIT.equals(aRevision.getStatus())
                && aRevision.getContent().isSignatureValid()
                && (RSTXFormContentStatus.ANALYZED.equals(aRevision.getContent().getStatus())
                    || RSTXFormContentStatus.ERROR.equals(aRevision.getContent().getStatus()))) {
            return;
        }
         // The invalidsign value is the negated isSignatureValid result, so "true" in the message
         // means the signature check failed.
         RSException e = new RSException("can not lock txform-revision[{{rev}}] status[{{status}}] contentstatus[{{contentstatus}}] server-active[{{invalidsign}}]");
         e.code("rs.txform-revision.unallowed-locking.status");
         e.add("rev", aRevision.getID());
         e.add("status", aRevision.getStatus().toString());
         e.add("contentstatus", aRevision.getContent().getStatus().toString());
         e.add("invalidsign", String.valueOf(!aRevision.getContent().isSignatureValid()));
         throw e;
    }

    @Override
    public RSRevision<RSTXFormContent> lock(String aID, boolean aRemoteCall) throws RSException {
        // Locking goes through the shared lock logic, which consults checkLockable with the given
        // remote flag.
        return doLock(aID, aRemoteCall);
    }

    @Override
    public RSRevision<RSTXFormContent> relock(RSRevision<RSTXFormContent> aRevision, boolean aRemoteCall) throws RSException {
        // The null check gives the same coded error as create before the shared relock logic runs.
        if (aRevision == null) {
            throw new RSException("illegal null-txform-revision").code("rs.txform-revision.invalid");
        }
        return doRelock(aRevision, aRemoteCall);
    }

    @Override
    @Transactional(
            readOnly = true,
            propagation = Propagation.REQUIRED,
            isolation = Isolation.SERIALIZABLE,
            rollbackFor = RSException.class)
    public RSRevision<RSTXFormContent> getByID(String aID) throws RSException {
        try {
            // A missing ID returns null rather than throwing.
            RSRevision<RSTXFormContent> revision = txformRevisionDAO.selectByID(aID);
            if (revision != null) {
                // Locks are cleared on the returned object, so readers never see lock owners;
                // getLocksOwners reports them instead.
                revision.setLocks(null);
            }
            return revision;
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    @Transactional(
            readOnly = true,
            propagation = Propagation.REQUIRED,
            isolation = Isolation.SERIALIZABLE,
            rollbackFor = RSException.class)
    public List<RSRevision<RSTXFormContent>> getByTXForm(String aTXForm) throws RSException {
        // Delegates with every lifecycle phase, so inactive revisions are included.
        return getByTXFormAndPhases(aTXForm, RSLifecyclePhase.ALL_PHASES);
    }

    @Override
    @Transactional(
            readOnly = true,
            propagation = Propagation.REQUIRED,
            isolation = Isolation.SERIALIZABLE,
            rollbackFor = RSException.class)
    public List<RSRevision<RSTXFormContent>> getByTXFormAndPhases(String aTXForm, Set<RSLifecyclePhase> aPhases) throws RSException {
        try {
            List<RSRevision<RSTXFormContent>> revisions = txformRevisionDAO.selectByDescriptorAndPhases(aTXForm, aPhases);
            // Lock lists are cleared on each result, as in getByID.
            for (RSRevision<RSTXFormContent> next : revisions) {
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
    public void delete(String aID) throws RSException {
        try {
            // get exclusive locks
            txformRevisionDAO.getExclusiveLock();
            // Locks the revision table, then schema revisions, then production bundles, so the
            // reference checks below read tables no other writer can change meanwhile.
            schemaRevisionService.getExclusiveLock();
            productionBundleService.getExclusiveLock();
            RSRevision<RSTXFormContent> txformRevision = txformRevisionDAO.selectByID(aID);
            // An unknown ID is a silent no-op: nothing is thrown, written, logged or fired.
            if (txformRevision != null) {
                // Only INACTIVE revisions can be deleted, so a revision has to go through
                // switchToLifecyclePhase first.
                if (!RSLifecyclePhase.INACTIVE.equals(txformRevision.getPhase())) {
                    RSException e = new RSException("txform-revision[{{id}}] is in phase[{{phase}}] -> can't delete it");
                    e.code("rs.txform-revision.illegal-delete.invalid-phase");
                    e.add("id", aID);
                    e.add("phase", txformRevision.getPhase().toString());
                    throw e;
                }
                // A reference from any schema revision blocks deletion with
                // RSActiveReferenceException, so callers can tell it from a phase error.
                if (!schemaRevisionService.getByReferencesToTXFormRevision(txformRevision.getID()).isEmpty()) {
                    RSActiveReferenceException e = new RSActiveReferenceException("txform-revision[{{id}}] is referenced by at least one schema-revision -> can't delete it");
                    e.code("rs.txform-revision.illegal-delete.existing-reference");
                    e.add("id", aID);
                    throw e;
                }
                // Bundles in every phase count, so even an inactive production bundle blocks
                // deletion.
                if (!productionBundleService.getByTXFormRevisionAndPhases(txformRevision.getID(), RSLifecyclePhase.ALL_PHASES).isEmpty()) {
                    RSActiveReferenceException e = new RSActiveReferenceException("txform-revision[{{id}}] is referenced by at least one production-bundle -> can't delete it");
                    e.code("rs.txform-revision.illegal-delete.existing-production-bundle-reference");
                    e.add("id", aID);
                    throw e;
                }
                txformRevisionDAO.delete(aID);
                // The record is built from the object loaded before the delete, and it still
                // resolves the parent txform, so a missing parent makes the delete roll back.
                protocolWriter.write(getProtocolRecord(txformRevision, "DELETE"));
                txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
                if (TransactionSynchronizationManager.isSynchronizationActive()) {
                    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                        @Override
                        public void afterCompletion(int aStatus) {
                            if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
                                log.info(new StringBuilder("txform-revision[").append(txformRevision).append("] deleted").toString());
                                fireDeleted(txformRevision);
                            }
                        }
                    });
                }
            }
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    @Override
    protected void validateBeforeCreate(RSRevision<RSTXFormContent> aRevision) throws Exception {
        // Shared field checks run first, so a null revision or overlong field fails before the
        // database lookup.
        validate(aRevision);
        // Versions are unique per txform: the lookup uses version and descriptor, so the same
        // version under another txform is allowed.
        RSRevision<RSTXFormContent> existing = txformRevisionDAO.selectByVersionAndDescriptor(aRevision.getVersion(), aRevision.getDescriptor());
        if (existing != null) {
            if (RSLifecyclePhase.ACTIVE.equals(existing.getPhase())) {
                RSException e = new RSException("version[{{version}}] already exists for txform[{{txform}}]");
                e.code("rs.txform-revision.invalid.double-version");
                e.add("version", aRevision.getVersion());
                e.add("txform", aRevision.getDescriptor());
                throw e;
            } else {
                RSException e = new RSException(
                        "action not possible - revision with similar version[{{version}}] for txform[{{txform}}] is marked for delete");
                e.code("rs.txform-revision.invalid.double-version.deleted");
                e.add("version", aRevision.getVersion());
                e.add("txform", aRevision.getDescriptor());
                throw e;
            }
        }
        // foreign key txform
        RSTXForm txform = txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSUnknownEntityException("txform", aRevision.getDescriptor());
        }
        if (!RSLifecyclePhase.ACTIVE.equals(txform.getPhase())) {
            RSException e = new RSException("txform-revision would belong to inactive txform[{{txform}}] -> can't create it");
            e.code("rs.txform-revision.invalid-creation.inactive-parent");
            e.add("txform", aRevision.getDescriptor());
            throw e;
        }
    }

    @Override
    protected void validateBeforeUpdate(RSRevision<RSTXFormContent> aRevision) throws Exception {
        validate(aRevision);
        // On update the parent must still exist, but its phase is not checked; the revision's own
        // phase is checked instead.
        RSTXForm txform = txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSUnknownEntityException("txform", aRevision.getDescriptor());
        }
        // only revisions in active phase are editable
        if (!RSLifecyclePhase.ACTIVE.equals(aRevision.getPhase())) {
            RSException e = new RSException("txform-revision[{{id}}] not editable in non-active phase");
            e.code("rs.txform-revision.illegal-non-active-phase-edit");
            e.add("id", aRevision.getID());
            throw e;
        }
    }

    private void validateBeforeLifecyclePhaseSwitch(RSRevision<RSTXFormContent> aRevision) throws Exception {
        // No phase check here, because the phase is exactly what is being changed; only the fields
        // and the parent's existence are checked.
        validate(aRevision);
        RSTXForm txform = txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSUnknownEntityException("txform", aRevision.getDescriptor());
        }
    }

    private void validate(RSRevision<RSTXFormContent> aRevision) throws Exception {
        if (aRevision == null) {
            throw new RSException("illegal null-txform-revision").code("rs.txform-revision.invalid");
        }
        // A null version passes this check; only a non-null version longer than 100 characters
        // fails.
        if (aRevision.getVersion() != null && aRevision.getVersion().length() > VERSION_MAX_LENGTH) {
            throw new RSException("txform-revision version[{{version}}] too long -> max[{{length}}]").code("rs.txform-revision.invalid.too-long-version")
                    .add("version", aRevision.getVersion()).add("length", String.valueOf(VERSION_MAX_LENGTH));
        }
        if (aRevision.getDescription() != null && aRevision.getDescription().length() > DESCRIPTION_MAX_LENGTH) {
            // The description in the error is cut to its first 100 characters plus "...", while
            // the limit reported is 8000.
            throw new RSException("txform-revision description[{{description}}] too long -> max[{{length}}]").code("rs.txform-revision.invalid.too-long-description")
                    .add("description", new StringBuilder(aRevision.getDescription().substring(0, VERSION_MAX_LENGTH)).append("...").toString())
                    .add("length", String.valueOf(DESCRIPTION_MAX_LENGTH));
        }
        // A revision without status fails here; every path in this class sets a status before
        // validating.
        if (aRevision.getStatus() == null) {
            throw new RSException("no status").code("rs.txform-revision.invalid.empty-status");
        }
        // The whitespace checks come after the length checks, so an overlong value reports its
        // length first.
        ValidationUtil.validateNoWhitespaceCharacters(aRevision.getVersion());
        ValidationUtil.validateNoWhitespaceCharacters(aRevision.getDescription());
    }

    @Override
    public void getExclusiveLock() throws RSException {
        try {
            // Offers the revision table lock to other services, which can then follow the order
            // used here.
            txformRevisionDAO.getExclusiveLock();
        } catch (RSException e) {
            throw e;
        } catch (Throwable t) {
            throw new RSException(t.getMessage(), t);
        }
    }

    // ---------------------------------------------------------------------------------------------------------v
    // SETTER
    // ---------------------------------------------------------------------------------------------------------v

    public void setTxformService(TXFormService aTxformService) {
        // Setter injection; every service method reads these fields without null checks, so all
        // setters must run before first use.
        txformService = aTxformService;
    }

    public void setTxformRevisionDAO(TXFormRevisionDAO aTxformRevisionDAO) {
        txformRevisionDAO = aTxformRevisionDAO;
    }

    public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
        schemaRevisionService = aSchemaRevisionService;
    }

    public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
        productionBundleService = aProductionBundleService;
    }

    public void setSystemService(SystemService aSystemService) {
        systemService = aSystemService;
    }

    /**
     * The graph set here decides every revision status move and the paths walked by the accept
     * shortcuts.
     */
    public void setWorkFlow(RSWorkFlow<RSRevisionStatus> aWorkFlow) {
        workFlow = aWorkFlow;
    }

    /**
     * The graph set here decides which content status moves the content methods accept.
     */
    public void setContentWorkFlow(RSWorkFlow<RSTXFormContentStatus> aContentWorkFlow) {
        contentWorkFlow = aContentWorkFlow;
    }

    public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
        protocolWriter = aProtocolWriter;
    }

    /**
     * The graph set here decides which phase moves switchToLifecyclePhase allows.
     */
    public void setPhaseWorkFlow(RSWorkFlow<RSLifecyclePhase> aPhaseWorkFlow) {
        phaseWorkFlow = aPhaseWorkFlow;
    }
}
