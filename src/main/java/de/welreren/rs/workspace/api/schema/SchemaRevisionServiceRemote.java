package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.util.List;

/**
 * Remote view of the schema revision service. Every result is wrapped in RSEntityRemote, except
 * protractLocks, checkLocks and releaseLocks, which return nothing. Lifecycle changes go through
 * switchToLifecyclePhase with a target phase, and relock takes no challenge flag. In createAndLock
 * and updateAndLock, lock and wait times are in milliseconds. Reference lookups take lists of
 * revision uids only.
 */
public interface SchemaRevisionServiceRemote {

  /**
   * Create a new schema-revision
   * 
   * @param aNewRevision new revision
   * 
   * @return created schema revision
   * @throws RSException if create fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> create(RSRevision<RSSchemaContent> aNewRevision) throws RSException;

  /**
   * Create a schema-revision, add to test-area and lock
   * 
   * @param aNewRevision new revision
   * 
   * @return created and locked schema revision
   * @throws RSException if create fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> createAndTest(RSRevision<RSSchemaContent> aNewRevision) throws RSException;

  /**
   * Copy a schema-revision
   * 
   * @param aID ID of revision to be copied
   * @param aNewSchemaName name of schema on which copy should be based on
   * 
   * @return created schema revision
   * @throws RSException if create fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> copy(String aID, String aNewSchemaName) throws RSException;

  /**
   * Update a schema-revision
   * 
   * @param aRevision to be updated
   * 
   * @return updated schema-revision
   * @throws RSException if update fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> update(RSRevision<RSSchemaContent> aRevision) throws RSException;

  /**
   * Update and test schema-revision
   * 
   * @param aRevision to be updated
   * 
   * @return updated schema-revision
   * @throws RSException if update fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> updateAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException;

  /**
   * Set the RevisionStatus of the revision<br/>
   * 
   * @param aID uid of revision
   * @param aStatus the status to be set
   * @return the revision
   * @throws RSException if setting status fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> setRevisionStatus(String aID, RSRevisionStatus aStatus) throws RSException;

  /**
   * Switch the revision to the lifecycle phase<br/>
   * 
   * @param aID uid of revision
   * @param aTarget target phase
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> switchToLifecyclePhase(String aID, RSLifecyclePhase aTarget) throws RSException;

  /**
   * Activate the revision<br/>
   * 
   * @param aID uid of revision
   * 
   * @return the enabled revision
   * 
   * @throws RSException if activating fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> activate(String aID) throws RSException;

  /**
   * Deactivate the revision<br/>
   * 
   * @param aID uid of revision
   * 
   * @return the disabled revision
   * 
   * @throws RSException if deactivating fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> deactivate(String aID) throws RSException;

  /**
   * Relock revision
   * 
   * @param aRevision the revision
   * 
   * @return the relocked revision
   * @throws RSException if relocking fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> relock(final RSRevision<RSSchemaContent> aRevision) throws RSException;

  /**
   * Get schema-revision by id
   * 
   * @param aID uid of revision
   * @return schema-revision
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> getByID(String aID) throws RSException;

  /**
   * Lock schema-revision by id
   * 
   * @param aID uid of revision
   * 
   * @return the locked schema-revision
   * @throws RSException if locking fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> lock(String aID) throws RSException;

  /**
   * Protract locks
   * 
   * @param aID uid of revision
   * @param aLockOwners list of owners
   * 
   * @throws RSException if protraction fails
   */
  void protractLocks(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Check locks
   * 
   * @param aID uid of revision
   * 
   * @param aLockOwners list of owners
   * @throws RSException if check fails
   */
  void checkLocks(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Release locks
   * 
   * @param aID uid of revision
   * @param aLockOwners list of owners
   * 
   * @throws RSException if release fails
   */
  void releaseLocks(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Get locks owners
   * 
   * @param aID uid of revision
   * @return list of lock owners
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<List<String>> getLocksOwners(String aID) throws RSException;

  /**
   * Get locks owners and check the locks
   * 
   * @param aID uid of revision
   * @param aLockOwners list of lock owners to check
   * @return list of lock owners
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Create and lock a new revision
   * 
   * @param aNewRevision the revision to be created
   * @param aLockTime number of milliseconds in holded
   * @param aWaitTime number of milliseconds in waited for the acquisition of the lock
   * 
   * @return the created and locked revision
   * @throws RSException if an error occured
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> createAndLock(RSRevision<RSSchemaContent> aNewRevision, long aLockTime, long aWaitTime)
      throws RSException;

  /**
   * Update and lock revision
   * 
   * @param aRevision the revision to be updated
   * @param aLockTime number of milliseconds in holded
   * @param aWaitTime number of milliseconds in waited for the acquisition of the lock
   * 
   * @return the updated and locked revision
   * @throws RSException if an error occured
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> updateAndLock(RSRevision<RSSchemaContent> aRevision, long aLockTime, long aWaitTime)
      throws RSException;

  /**
   * Release locks and get by id
   * 
   * @param aID uid of revision
   * @param aLockOwners list of owners
   * @return schema-revision
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<RSRevision<RSSchemaContent>> releaseLocksAndGetByID(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Get all revisions of the schema<br/>
   * 
   * @param aSchemaName the name of the schema
   * 
   * @return the revisions
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<List<RSRevision<RSSchemaContent>>> getBySchema(String aSchemaName) throws RSException;

  /**
   * Get all schema-revisions referencing one of the transformation-revisions<br/>
   * 
   * @param aTXFormRevisions list of revisions
   * @return schema revisions
   * @throws RSException if retrieval fails
   */
  RSEntityRemote<List<RSRevision<RSSchemaContent>>> getByReferencesToTXFormRevisions(List<String> aTXFormRevisions) throws RSException;

  /**
   * Get the list of schema-revisions which references one of the library revisions<br/>
   * 
   * @param aRevisionUIDs uids of library revision
   * @return list of schema revisions
   * @throws RSException if fails
   */
  RSEntityRemote<List<RSRevision<RSSchemaContent>>> getByReferencesToLibraryRevisions(List<String> aRevisionUIDs) throws RSException;

  /**
   * Import resources in the schema-revisions using the given source schema<br/>
   * 
   * @param aSourceUID uid of source schema
   * @return list of imported resource
   * @throws RSException if fails
   */
  RSEntityRemote<List<RSResource<? extends RSResourceContent>>> importResources(String aSourceUID) throws RSException;
}
