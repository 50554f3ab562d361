package de.welreren.rs.workspace.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionContent;

import java.util.List;

/**
 * Service for revisions with content type T. Plain update and updateLocked are separate entry
 * points for changing a revision. Lock, getLocksOwners and getExclusiveLock expose locking, and
 * switchToLifecyclePhase moves a revision between life cycle phases. Every operation reports
 * failure through RSException, including lookups, lock queries and copies into another workspace.
 */
public interface RevisionService<T extends RSRevisionContent> {
	/**
	 * @param aRevision newly created revision
	 * 
	 * @return persisted revision
	 * 
	 * @throws RSException could not create revision
	 */
	public RSRevision<T> create(RSRevision<T> aRevision)
			throws RSException;

	/**
	 * create copy of revision <code>aID</code>
	 *  
	 * @param aID revision to copy
	 * @param aWorkspaceID target workspace ID 
	 * 
	 * @return copied revision
	 * 
	 * @throws RSException copying failed
	 */
	public RSRevision<T> copy(String aID, String aWorkspaceID) throws RSException;

	/**
	 * update <code>aRevision</code>
	 *  
	 * @param aRevision revision to update
	 * 
	 * @return updated revision
	 * 
	 * @throws RSException could not update revision
	 */
	public RSRevision<T> update(RSRevision<T> aRevision)
			throws RSException;

	/**
	 * update locked <code>aRevision</code>
	 *  
	 * @param aRevision revision to update
	 * 
	 * @return updated revision
	 * 
	 * @throws RSException could not update revision
	 */
	public RSRevision<T> updateLocked(RSRevision<T> aRevision)
			throws RSException;

	/**
	 * @param aID requested ID
	 * 
	 * @return revision with given id
	 * 
	 * @throws RSException could not load revision
	 */
	public RSRevision<T> getByID(String aID)
			throws RSException;

	/**
	 * lock <code>revision</code> if it is not already locked
	 * 
	 * @param aID ID of revision to lock
	 * @param aRemoteCall true for remote calls
	 * 
	 * @return lockable
	 * 
	 * @throws RSException could not lock revision
	 */
	public RSRevision<T> lock(String aID, boolean aRemoteCall)
			throws RSException;

	/**
	 * @param aID ID of revision
	 * 
	 * @return lock owners
	 * @throws RSException could not get lock information
	 */
	public List<String> getLocksOwners(String aID) throws RSException;

	/**
	 * switch revision to given life cycle phase <code>aPhase</code>
	 * 
	 * @param aID ID of revision
	 * @param aPhase target life cycle phase
	 * 
	 * @return changed revision
	 * 
	 * @throws RSException could not switch life cycle phase
	 */
	public RSRevision<T> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException;

	/**
	 * get exclusive lock
	 * 
	 * @throws RSException could not lock
	 */
	public void getExclusiveLock() throws RSException;
}
