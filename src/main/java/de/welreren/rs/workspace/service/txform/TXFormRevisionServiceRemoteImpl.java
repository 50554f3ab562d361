/*
 * Exposes txform revision operations to remote callers by passing each call to a
 * TXFormRevisionService and wrapping the result in an RSEntityRemote. getRSEntityRemote attaches
 * the revision's form, that form's workspace and the data items named by its locators, each keyed
 * by its ID or locator, so one response carries the related objects. When a lock limit is hit, the
 * RSMaxLocksNumberReachedException is rethrown through a factory with the current lock owners
 * joined into one string. createAndLock and updateAndLock first write the revision and then retry
 * lock with a bounded count and pause. The collaborators are supplied through setters.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedException;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedExceptionFactory;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormRevisionServiceRemote;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

public class TXFormRevisionServiceRemoteImpl extends RSAbstractService implements TXFormRevisionServiceRemote
{

    /**
     * Key under which getLocksOwnersAndCheckLocks stores a failed lock check in its result instead
     * of throwing it.
     */
    private static final String CHECK_LOCKS_EXCEPTION = "check-locks-exception";

    /**
     * Bounds in milliseconds for the pause between lock attempts, since the clamped value goes
     * straight to Thread.sleep.
     */
    private static final long MIN_TIMEOUT = 1000;
    private static final long MAX_TIMEOUT = 10000;
    
    /**
     * Bounds for how many lock attempts createAndLock and updateAndLock make.
     */
    private static final long MIN_TRIES   = 1;
    private static final long MAX_TRIES   = 10;
    
    private TXFormService txformService;
    private WorkspaceService workspaceService;
    private TXFormRevisionService revisionService;
    private DataReaderFactory<?> dataReaderFactory;
    private RSMaxLocksNumberReachedExceptionFactory maxLocksReachedExceptionFactory;

    /**
     * Builds the response for one revision. A null revision gives an entity holding only null, and
     * every lookup is skipped. Otherwise each related object is added under its own ID or locator:
     * the form under the descriptor, the workspace under the form's workspace ID, the content's
     * data item under its data locator and each page's background image under its locator.
     */
    private RSEntityRemote<RSRevision<RSTXFormContent>> getRSEntityRemote(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        RSEntityRemote<RSRevision<RSTXFormContent>> entity = new RSEntityRemote<RSRevision<RSTXFormContent>>();
        entity.setObject(aRevision);
        if (aRevision == null)
            return entity;
        // The descriptor holds the form ID, and the form decides which data reader resolves the
        // locators below.
        String txformID = aRevision.getDescriptor();
        RSTXForm txform = null;
        if (txformID != null)
        {
            txform = txformService.getByID(txformID);
            entity.add(txformID, txform);
            if (txform != null)
            {
                String workspaceID = txform.getWorkspace();
                if (workspaceID != null)
                {
                    entity.add(workspaceID, workspaceService.getByID(workspaceID));
                }
            }
        }
        if (aRevision.getContent() != null)
        {
            String dataLocator = aRevision.getContent().getDataLocator();
            if (dataLocator != null)
            {
                // The reader is taken from the form looked up above, so content locators are
                // resolved in the context of the revision's own form.
                Object item = dataReaderFactory.getReader(txform).getItem(dataLocator);
                entity.add(dataLocator, item);
            }
            // Background images are read one page at a time, and pages without an image locator
            // add nothing.
            for (RSTXFormPage next : aRevision.getContent().getTxformPages())
            {
                if (next.getBgImageLocator() != null)
                {
                    Object item = dataReaderFactory.getReader(txform).getItem(next.getBgImageLocator());
                    entity.add(next.getBgImageLocator(), item);
                }
            }
            return entity;
        }
        return entity;
    }
    
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> create(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        return getRSEntityRemote(revisionService.create(aRevision));
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> createAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        return getRSEntityRemote(revisionService.createAndAccept(aRevision));
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> copy(String aID, String aVersion) throws RSException
    {
        return getRSEntityRemote(revisionService.copy(aID, aVersion));
    }

    /**
     * Tries the locked update first. If that fails with a lock-service error, it falls back to
     * updateRemote. A lock-limit failure in the fallback becomes a factory exception listing the
     * current owners of the revision's locks.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> update(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        try
        {
            return getRSEntityRemote(revisionService.updateLockedRemote(aRevision));
        }
        catch (RSLockServiceException e)
        {
            try
            {
                return getRSEntityRemote(revisionService.updateRemote(aRevision));
            }
            catch (RSMaxLocksNumberReachedException ex)
            {
                List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
                throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
            }
        }
    }

    /**
     * Same two-step fallback as update, but both paths also accept the revision.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> updateAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        try
        {
            return getRSEntityRemote(revisionService.updateLockedAndAccept(aRevision));
        }
        catch (RSLockServiceException e)
        {
            try
            {
                return getRSEntityRemote(revisionService.updateAndAccept(aRevision));
            }
            catch (RSMaxLocksNumberReachedException ex)
            {
                List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
                throw maxLocksReachedExceptionFactory.createException(ex, getLocksOwnersString(locksOwners));
            }
        }
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> createAndLock(RSRevision<RSTXFormContent> aRevision, long aTriesNumber, long aTimeout) throws RSException
    {
        // The revision is created before any lock attempt and stays created if every attempt
        // fails. Locking and the error use the ID returned by create.
        RSEntityRemote<RSRevision<RSTXFormContent>> createdEntity = create(aRevision);
        // clamp timeout and number of tries to the allowed range
        long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT :  aTimeout;
        timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT :  timeout;
        long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES :  aTriesNumber;
        tries = tries > MAX_TRIES ? MAX_TRIES :  tries;
        // Any exception from lock counts as a failed attempt. The pause happens only between
        // attempts, so with 3 tries and a 1000 ms pause at most two sleeps (about 2 s) occur.
        for (int i = 0; i < tries; i++)
        {
            try
            {
                return lock(createdEntity.getObject().getID());
            }
            catch (Exception e)
            {
                if (i+1 < tries)
                {
                    // An interrupt restores the thread's interrupt flag and ends the retries at
                    // once, which leads to the lock-after-create error below.
                    try { Thread.sleep(timeout); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
        }
        throw new RSLockServiceException("cannot lock txform-revision after create[{{rev}}]")
                .code("rs.txform-revision.lock-after-create").add("rev", createdEntity.getObject().getID());
    }

    /**
     * Updates first, ignoring the returned entity, then retries locking the ID taken from the
     * given revision. Clamping, pausing and interrupt handling work as in createAndLock.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> updateAndLock(RSRevision<RSTXFormContent> aRevision, long aTriesNumber, long aTimeout) throws RSException
    {
        update(aRevision);
        // clamp timeout and number of tries to the allowed range
        long timeout = aTimeout < MIN_TIMEOUT ? MIN_TIMEOUT :  aTimeout;
        timeout = timeout > MAX_TIMEOUT ? MAX_TIMEOUT :  timeout;
        long tries = aTriesNumber < MIN_TRIES ? MIN_TRIES :  aTriesNumber;
        tries = tries > MAX_TRIES ? MAX_TRIES :  tries;
        for (int i = 0; i < tries; i++)
        {
            try
            {
                return lock(aRevision.getID());
            }
            catch (Exception e)
            {
                if (i+1 < tries)
                {
                    try { Thread.sleep(timeout); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
        }
        // Reached when every attempt failed or an interrupt cut the retries short. The revision
        // stays updated but unlocked.
        throw new RSLockServiceException("cannot lock txform-revision after update[{{rev}}]")
                .code("rs.txform-revision.lock-after-update").add("rev", aRevision.getID());
    }

    /**
     * Maps each supported status to its matching switch call on the revision service. A status
     * without a case raises an RSException, and a null status makes the switch throw a
     * NullPointerException before any service call.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> setRevisionStatus(String aID, RSRevisionStatus aStatus) throws RSException
    {
        try
        {
            switch (aStatus)
            {
                case EDIT:
                    return getRSEntityRemote(revisionService.switchToEdit(aID));
                case TEST:
                    return getRSEntityRemote(revisionService.switchToTest(aID));
                case ACCEPTED:
                    return getRSEntityRemote(revisionService.switchToAccepted(aID));
                case REJECTED:
                    return getRSEntityRemote(revisionService.switchToRejected(aID));
                case DEPRECATED:
                    return getRSEntityRemote(revisionService.switchToDeprecated(aID));
                default:
                    throw new RSException("illegal status["+aStatus+"] change for schema-revision["+aID+"]");
            }
        }
        catch (RSMaxLocksNumberReachedException e)
        {
            List<String> locksOwners = revisionService.getLocksOwners(aID);
            throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
        }
    }
    
    /**
     * Delegates acceptance to the revision service and translates lock-limit failures the same way
     * as the status switches.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> quickAccept(String aID) throws RSException
    {
        try
        {
            return getRSEntityRemote(revisionService.quickAccept(aID));
        }
        catch (RSMaxLocksNumberReachedException e)
        {
            List<String> locksOwners = revisionService.getLocksOwners(aID);
            throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
        }
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException
    {
        try
        {
            return getRSEntityRemote(revisionService.switchToLifecyclePhase(aID, aPhase));
        }
        catch (RSMaxLocksNumberReachedException e)
        {
            List<String> locksOwners = revisionService.getLocksOwners(aID);
            throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
        }
    }

    /**
     * Reads the revision first so that one already ACTIVE is returned as it is, without a phase
     * switch. An unknown ID fails before any switch.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> activate(String aID) throws RSException
    {
        RSRevision<RSTXFormContent> revision = revisionService.getByID(aID);
        if (revision == null)
            throw new RSException("unknown txform-revision["+aID+"]");
        if (RSLifecyclePhase.ACTIVE.equals(revision.getPhase()))
            return getRSEntityRemote(revision);
        return switchToLifecyclePhase(aID, RSLifecyclePhase.ACTIVE);
    }

    /**
     * Mirror of activate for INACTIVE. A revision already inactive is returned unchanged.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> deactivate(String aID) throws RSException
    {
        RSRevision<RSTXFormContent> revision = revisionService.getByID(aID);
        if (revision == null)
            throw new RSException("unknown txform-revision["+aID+"]");
        if (RSLifecyclePhase.INACTIVE.equals(revision.getPhase()))
            return getRSEntityRemote(revision);
        return switchToLifecyclePhase(aID, RSLifecyclePhase.INACTIVE);
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> getByID(String aID) throws RSException
    {
        return getRSEntityRemote(revisionService.getByID(aID));
    }

    /**
     * Locks are released before the revision is loaded, so the returned entity is read after the
     * release.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> releaseLocksAndGetByID(String aID, List<String> aLocks) throws RSException
    {
        revisionService.releaseLocks(aID, aLocks);
        return getRSEntityRemote(revisionService.getByID(aID));
    }

    /**
     * Joins owners with ", " and trims the trailing separator. Example: ["a", "b"] builds "a, b, "
     * and returns "a, b". An empty list gives "" because the length check skips the trim.
     */
    private String getLocksOwnersString(List<String> aLocksOwners)
    {
        StringBuffer locksOwnersString = new StringBuffer();
        for (String next : aLocksOwners)
        {
            locksOwnersString.append(next+", ");
        }
        if (locksOwnersString.length() >= 2)
            locksOwnersString.delete(locksOwnersString.length() -2, locksOwnersString.length());
        return locksOwnersString.toString();
    }

    /**
     * Passes true to the revision service's lock and translates lock-limit failures with the owner
     * list. createAndLock and updateAndLock retry through this method.
     */
    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> lock(String aID) throws RSException
    {
        try
        {
            return getRSEntityRemote(revisionService.lock(aID, true));
        }
        catch (RSMaxLocksNumberReachedException e)
        {
            List<String> locksOwners = revisionService.getLocksOwners(aID);
            throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
        }
    }

    @Override
    public RSEntityRemote<RSRevision<RSTXFormContent>> relock(RSRevision<RSTXFormContent> aRevision) throws RSException
    {
        try
        {
            // Wraps the result with RSEntityRemote.create instead of getRSEntityRemote, so no
            // form, workspace or data lookups are done for a relock.
            return RSEntityRemote.create(revisionService.relock(aRevision, true));
        }
        catch (RSMaxLocksNumberReachedException e)
        {
            List<String> locksOwners = revisionService.getLocksOwners(aRevision.getID());
            throw maxLocksReachedExceptionFactory.createException(e, getLocksOwnersString(locksOwners));
        }
    }

    @Override
    public void protractLocks(String aID, List<String> aLocks) throws RSException
    {
        revisionService.protractLocks(aID, aLocks);
    }

    @Override
    public void checkLocks(String aID, List<String> aLocks) throws RSException
    {
        revisionService.checkLocks(aID, aLocks);
    }

    @Override
    public void releaseLocks(String aID, List<String> aLocks) throws RSException
    {
        revisionService.releaseLocks(aID, aLocks);
    }

    @Override
    public RSEntityRemote<List<String>> getLocksOwners(String aID) throws RSException
    {
        return RSEntityRemote.create(revisionService.getLocksOwners(aID));
    }

    /**
     * Lets a caller check its locks and learn the owners in one call. A failed check does not
     * abort the call: the RSException is stored under CHECK_LOCKS_EXCEPTION and the owners are
     * still returned. Null aLocks skips the check entirely.
     */
    @Override
    public RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aID, List<String> aLocks) throws RSException
    {
        RSEntityRemote<List<String>> result = new RSEntityRemote<List<String>>();
        if (aLocks != null)
        {
            try
            {
                checkLocks(aID, aLocks);
            }
            catch (RSException e)
            {
                result.add(CHECK_LOCKS_EXCEPTION, e);
            }
        }
        result.setObject(revisionService.getLocksOwners(aID));
        return result;
    }

    /**
     * Returns only revisions in the active phases. The form and its workspace are looked up only
     * when at least one revision exists. Unlike getRSEntityRemote, only each content's data
     * locator is resolved here, not page background images.
     */
    @Override
    public RSEntityRemote<List<RSRevision<RSTXFormContent>>> getByTXForm(String aTXForm) throws RSException
    {
        RSEntityRemote<List<RSRevision<RSTXFormContent>>> entity = new RSEntityRemote<List<RSRevision<RSTXFormContent>>>();
        List<RSRevision<RSTXFormContent>> revisions = revisionService.getByTXFormAndPhases(aTXForm, RSLifecyclePhase.ACTIVE_PHASES);
        entity.setObject(revisions);
        RSTXForm txform = null;
        if (revisions.size() > 0)
        {
            txform = txformService.getByID(aTXForm);
            entity.add(aTXForm, txform);
            if (txform != null)
            {
                String workspaceID = txform.getWorkspace();
                if (workspaceID != null)
                {
                    entity.add(workspaceID, workspaceService.getByID(workspaceID));
                }
            }
        }
        // An empty list skips this loop, so the null form left by an empty result never reaches
        // the data reader.
        for (RSRevision<RSTXFormContent> next : revisions)
        {
            if (next.getContent() != null)
            {
                String dataLocator = next.getContent().getDataLocator();
                if (dataLocator != null)
                {
                    Object item = dataReaderFactory.getReader(txform).getItem(dataLocator);
                    entity.add(dataLocator, item);
                }
            }
        }
        return entity;
    }

    /**
     * Setters supply the collaborators. Methods use them without null checks, so each must be set
     * before the methods that use it run.
     */
    public void setTxformService(TXFormService aTxformService)
    {
        txformService = aTxformService;
    }

    public void setWorkspaceService(WorkspaceService aWorkspaceService)
    {
        workspaceService = aWorkspaceService;
    }

    public void setRevisionService(TXFormRevisionService aRevisionService)
    {
        revisionService = aRevisionService;
    }

    public void setDataReaderFactory(DataReaderFactory<?> aDataReaderFactory)
    {
        dataReaderFactory = aDataReaderFactory;
    }
    
    public void setMaxLocksReachedExceptionFactory(RSMaxLocksNumberReachedExceptionFactory aMaxLocksReachedExceptionFactory)
    {
        maxLocksReachedExceptionFactory = aMaxLocksReachedExceptionFactory;
    }
}
