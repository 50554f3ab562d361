/*
 * Declares remote operations on form revisions: create, copy, update, status and lifecycle
 * changes, activation, reads and locking. Each call identifies the revision either by the revision
 * object or by its ID. Results come wrapped in RSEntityRemote, except protractLocks, checkLocks
 * and releaseLocks, which return nothing. Every method declares RSException for failures.
 */
package de.welreren.rs.workspace.api.txform;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;

import java.util.List;

public interface TXFormRevisionServiceRemote
{
	RSEntityRemote<RSRevision<RSTXFormContent>> create(final RSRevision<RSTXFormContent> aRevision) throws RSException; 
	RSEntityRemote<RSRevision<RSTXFormContent>> createAndAccept(final RSRevision<RSTXFormContent> aRevision) throws RSException; 
	/**
	 * Takes both the ID of the revision to copy and the ID the new copy is to receive.
	 */
	RSEntityRemote<RSRevision<RSTXFormContent>> copy(String aRevisionID, String aNewRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> update(RSRevision<RSTXFormContent> aRevision) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> updateAndAccept(final RSRevision<RSTXFormContent> aRevision) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> setRevisionStatus(String aRevisionID, RSRevisionStatus aRevisionStatus) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> quickAccept(String aRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> switchToLifecyclePhase(String aRevisionID, RSLifecyclePhase aPhase) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> activate(String aRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> deactivate(String aRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> getByID(String aRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> lock(String aRevisionID) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> relock(RSRevision<RSTXFormContent> aRevision) throws RSException;
	/**
	 * These three lock calls take the revision ID plus the list of lock IDs to act on, and report
	 * problems only by throwing.
	 */
	void protractLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	void checkLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	void releaseLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	/**
	 * Lock owners come back as a list of plain strings wrapped in RSEntityRemote.
	 */
	RSEntityRemote<List<String>> getLocksOwners(String aRevisionID) throws RSException;
	/**
	 * Takes the same lock-ID list as checkLocks and returns the owners as strings.
	 */
	RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aRevisionID, List<String> aLockIDs) throws RSException;
	/**
	 * Both this and updateAndLock take a timeout and an interval as plain long values beside the
	 * revision.
	 */
	RSEntityRemote<RSRevision<RSTXFormContent>> createAndLock(RSRevision<RSTXFormContent> aRevision, long aTimeout, long aInterval) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> updateAndLock(RSRevision<RSTXFormContent> aRevision, long aTimeout, long aInterval) throws RSException;
	RSEntityRemote<RSRevision<RSTXFormContent>> releaseLocksAndGetByID(String aRevisionID, List<String> aLockIDs) throws RSException;
	/**
	 * Unlike TXFormServiceRemote's getByWorkspace, this lists revisions for one form ID, wrapped
	 * as a whole list.
	 */
	RSEntityRemote<List<RSRevision<RSTXFormContent>>> getByTXForm(String aTxformID) throws RSException;
}
