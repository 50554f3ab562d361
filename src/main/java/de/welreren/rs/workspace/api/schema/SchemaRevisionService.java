package de.welreren.rs.workspace.api.schema;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.service.RevisionService;

import java.util.List;
import java.util.Set;

/**
 * Local schema revision service. Compared with SchemaRevisionServiceRemote, it offers relock with
 * a challenge flag that checks the stored revision against the argument, releaseLocks that returns
 * the revision, updateAndTest and updateLockedAndTest variants that run a callback while locked,
 * and delete. Lifecycle changes are one method per phase instead of a generic target phase. Only
 * the production accept and reject switches take a production bundle. Phase queries can invert the
 * phase set, and reference lookups accept a single revision uid or a list of them.
 */
public interface SchemaRevisionService extends RevisionService<RSSchemaContent> {

  /**
   * Create a schema-revision, add to test-area and lock
   * 
   * @param aNewRevision new revision
   * 
   * @return created schema revision
   * @throws RSException if create fails
   */
  RSRevision<RSSchemaContent> createAndTest(RSRevision<RSSchemaContent> aNewRevision) throws RSException;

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
   * Relock revision
   * 
   * @param aRevision the revision
   * @param aChallengeCurrent if true, ensure that the revision in store corresponds to the
   *          argument revision
   * 
   * @return the relocked revision
   * @throws RSException if relocking fails
   */
  RSRevision<RSSchemaContent> relock(final RSRevision<RSSchemaContent> aRevision, boolean aChallengeCurrent) throws RSException;

  /**
   * Release locks
   * 
   * @param aID uid of revision
   * @param aLockOwners list of owners
   * 
   * @return the revision with locks removed
   * @throws RSException if release fails
   */
  RSRevision<RSSchemaContent> releaseLocks(String aID, List<String> aLockOwners) throws RSException;

  /**
   * Update and test schema-revision
   * 
   * @param aRevision to be updated
   * 
   * @return updated schema-revision
   * 
   * @throws RSException if update fails
   */
  RSRevision<RSSchemaContent> updateAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException;

  /**
   * Update and test schema-revision
   * 
   * @param aRevision to be updated
   * @param aCallback to be performed locked
   * 
   * @return updated schema-revision
   * 
   * @throws RSException if update fails
   */
  RSRevision<RSSchemaContent> updateAndTest(RSRevision<RSSchemaContent> aRevision, RSCallable<RSRevision<RSSchemaContent>, Void> aCallback)
      throws RSException;

  /**
   * Update and test locked schema-revision
   * 
   * @param aRevision to be updated
   * 
   * @return updated locked schema-revision
   * 
   * @throws RSException if update fails
   */
  RSRevision<RSSchemaContent> updateLockedAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException;

  /**
   * Update and test locked schema-revision
   * 
   * @param aRevision to be updated
   * @param aCallback to be performed locked
   * 
   * @return updated locked schema-revision
   * 
   * @throws RSException if update fails
   */
  RSRevision<RSSchemaContent> updateLockedAndTest(RSRevision<RSSchemaContent> aRevision, RSCallable<RSRevision<RSSchemaContent>, Void> aCallback)
      throws RSException;

  /**
   * Switch the revision to the edit phase<br/>
   * 
   * @param aID uid of revision
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToEdit(String aID) throws RSException;

  /**
   * Switch the revision to the test phase<br/>
   * 
   * @param aID uid of revision
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToTest(String aID) throws RSException;

  /**
   * Switch the revision to the rejected by design phase<br/>
   * 
   * @param aID uid of revision
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToRejectedByDesign(String aID) throws RSException;

  /**
   * Switch the revision to the rejected by production phase<br/>
   * 
   * @param aID uid of revision
   * @param aProductionBundle the bundle
   * 
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToRejectedByProduction(String aID, String aProductionBundle) throws RSException;

  /**
   * Switch the revision to the accepted by production phase<br/>
   * 
   * @param aID uid of revision
   * @param aProductionBundle the bundle
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToAcceptedByProduction(String aID, String aProductionBundle) throws RSException;

  /**
   * Switch the revision to the accepted by design phase<br/>
   * 
   * @param aID uid of revision
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToAcceptedByDesign(String aID) throws RSException;

  /**
   * Switch the revision to the deprecated phase<br/>
   * 
   * @param aID uid of revision
   * @return the switched revision
   * @throws RSException if switching fails
   */
  RSRevision<RSSchemaContent> switchToDeprecated(String aID) throws RSException;

  /**
   * Get all revisions of the schema<br/>
   * 
   * @param aSchemaName the name of the schema
   * 
   * @return the revisions
   * @throws RSException if retrieval fails
   */
  List<RSRevision<RSSchemaContent>> getBySchema(String aSchemaName) throws RSException;

  /**
   * Get all revisions of the schema matching the given set of phases<br/>
   * 
   * @param aSchemaName the name of the schema
   * @param aPhases restrict to given phases
   * @param aInverse if true invert the phases-set
   * @return the revisions
   * @throws RSException if retrieval fails
   */
  List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchemaName, Set<RSLifecyclePhase> aPhases, boolean aInverse) throws RSException;

  /**
   * Get all revisions of the schema matching the given set of phases<br/>
   * 
   * @param aSchemaName the name of the schema
   * @param aPhases restrict to given phases
   * @return the revisions
   * @throws RSException if retrieval fails
   */
  List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchemaName, Set<RSLifecyclePhase> aPhases) throws RSException;

  /**
   * Get all schemas referencing the transformation-revision<br/>
   * 
   * @param aTXFormRevision revision
   * @return schema revisions
   * @throws RSException if retrieval fails
   */
  List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevision(String aTXFormRevision) throws RSException;

  /**
   * Get all schemas referencing one of the transformation-revisions<br/>
   * 
   * @param aTXFormRevisions list of revisions
   * @return schema revisions
   * @throws RSException if retrieval fails
   */
  List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevisions(List<String> aTXFormRevisions) throws RSException;

  /**
   * Get the list of schema-revisions which references a library revision<br/>
   * 
   * @param aRevisionUID uid of library revision
   * @return list of schema revisions
   * @throws RSException if fails
   */
  List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevision(String aRevisionUID) throws RSException;

  /**
   * Get the list of schema-revisions which references one of the library revisions<br/>
   * 
   * @param aRevisionUIDs uids of library revision
   * @return list of schema revisions
   * @throws RSException if fails
   */
  List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevisions(List<String> aRevisionUIDs) throws RSException;

  /**
   * Import resources using the given source<br/>
   * 
   * @param aSourceUID uid of source
   * @return list of imported resources
   * @throws RSException if fails
   */
  List<RSResource<? extends RSResourceContent>> importResources(String aSourceUID) throws RSException;

  /**
   * Delete schema revision with given id
   * 
   * @param aID uid of revision
   * 
   * @throws RSException if delete fails
   */
  void delete(String aID) throws RSException;
}
