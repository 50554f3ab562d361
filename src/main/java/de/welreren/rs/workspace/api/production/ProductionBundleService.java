package de.welreren.rs.workspace.api.production;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Full lifecycle control of production bundles: creation, status
 * transitions, lifecycle phases and productive state handling.
 */
public interface ProductionBundleService {

    /**
     * Builds and persists a new production bundle for the given schema.
     *
     * @param aSchemaId  id of the resource schema
     * @param aPreviewId id of the preview
     * @return created production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle create(String aSchemaId, String aPreviewId) throws RSException;

    /**
     * Updates a production bundle.
     *
     * @param aProductionBundle production bundle to update
     * @param aPreviewId        id of the preview
     * @return updated production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle update(RSProductionBundle aProductionBundle, String aPreviewId) throws RSException;

    /**
     * Sets the status of the given bundle to &apos;SCHEDULED&apos;.
     *
     * @param aId          id of the production bundle
     * @param aTransformId identifier of the transform
     * @param aComment     comment on the schedule action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToScheduled(String aId, String aTransformId, String aComment) throws RSException;

    /**
     * Sets the status of the given bundle to &apos;GENERATING&apos;.
     *
     * @param aId          id of the production bundle
     * @param aTransformId identifier of the transform
     * @param aComment     comment on the generating action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToGenerating(String aId, String aTransformId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;GENERATED&apos;.
     *
     * @param aId          id of the production bundle
     * @param aTransformId identifier of the transform
     * @param aComment     comment on the generated action
     * @param aProperties  additional properties
     * @param aDetails     additional details
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToGenerated(String aId, String aTransformId, String aComment, RSProperties aProperties,
            String aDetails) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;REJECTED BY DESIGN&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on the design reject action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToRejectedByDesign(String aId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;REJECTED BY
     * PRODUCTION&apos;.
     *
     * @param aId         id of the production bundle
     * @param aProperties additional properties
     * @param aComment    reason for rejecting the production bundle
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToRejectedByProduction(String aId, RSProperties aProperties, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;TEST&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on set test action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToTest(String aId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;ACCEPTED&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on accept action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToAccepted(String aId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;DEPRECATED&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on deprecate action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToDeprecated(String aId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;PRODUCTION&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on set production action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToProduction(String aId, String aComment) throws RSException;

    /**
     * Sets status of the given production bundle to &apos;ERROR&apos;.
     *
     * @param aId production bundle id
     * @param aComment comment on set error action
     * @return production bundle with new status
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToError(String aId, String aComment) throws RSException;

    /**
     * Sets the given production bundle as the productive one.
     *
     * @param aId production bundle id
     * @param aComment comment to be added to the production bundle
     * @return prepared production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle setProductive(String aId, String aComment) throws RSException;

    /**
     * Schedules the given production bundle for productive use on a given
     * date.
     *
     * @param aId          id of the prepared production bundle
     * @param aApplyTime   Time at which the production bundle shall be set
     *                     as productive
     * @param aTransformId identifier of the transform used for the production
     *                     bundle
     * @return prepared production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle setProductiveScheduler(String aId, Date aApplyTime, String aTransformId) throws RSException;

    /**
     * Resets the productive scheduler setting of the given production
     * bundle.
     *
     * @param aId          id of the prepared production bundle
     * @param aTransformId identifier of the transform used for the production
     *                     bundle
     * @return production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle resetProductiveScheduler(String aId, String aTransformId) throws RSException;

    /**
     * Applies the productive scheduler setting.
     *
     * @param aId          id of the prepared production bundle
     * @param aTransformId identifier of the transform used for the production
     *                     bundle
     * @return applied production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle applyProductiveScheduler(String aId, String aTransformId) throws RSException;

    /**
     * Sets the given lifecycle phase for the given bundle.
     *
     * @param aId    id of the production bundle
     * @param aPhase lifecycle phase to enter
     * @return updated production bundle
     * @throws RSException if a failure occurs
     */
    RSProductionBundle switchToLifecyclePhase(String aId, RSLifecyclePhase aPhase) throws RSException;

    /**
     * Returns the production bundle with the given id.
     *
     * @param aId production bundle id
     * @return requested production bundle or null
     * @throws RSException if a failure occurs
     */
    RSProductionBundle getByID(String aId) throws RSException;

    /**
     * Returns the production bundles of the given schema.
     *
     * @param aSchemaId id of the schema
     * @return list of production bundles
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchema(String aSchemaId) throws RSException;

    /**
     * Returns the production bundles of the given schema and life cycle phases.
     *
     * @param aSchemaId id of the schema
     * @param aPhases set of phases to filter by
     * @return list of prodution bundles of the schema and phase
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchemaAndPhases(String aSchemaId, Set<RSLifecyclePhase> aPhases) throws RSException;

    /**
     * Returns list of production bundles refering to the given schema and life cycle phases.
     *
     * @param aSchemaId id of the schema
     * @param aPhases set of phases to filter by
     * @param aActive additional filter flag
     * @return list of prodution bundles of the schema and phase
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchemaAndPhases(String aSchemaId, Set<RSLifecyclePhase> aPhases, boolean aActive) throws RSException;

    /**
     * Returns the production bundles referenced by a given schema revision.
     *
     * @param aSchemaRevId id of the schema revision
     * @return list of production bundles
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchemaRevision(String aSchemaRevId) throws RSException;

    /**
     * Returns a list of production bundles for the given resource schema revision
     * and life cycle phases.
     *
     * @param aSchemaRevisionId id of the schema revision to filter
     * @param aPhases set of phases to filter by
     * @return filtered list of production bundles
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevisionId, Set<RSLifecyclePhase> aPhases)
            throws RSException;

    /**
     * Returns a list of production bundles for the given resource schema revision
     * and life cycle phases.
     *
     * @param aSchemaRevisionId id of the schema revision to filter
     * @param aPhases set of phases to filter by
     * @param aActive additional filter flag
     * @return filtered list of production bundles
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevisionId, Set<RSLifecyclePhase> aPhases, boolean aActive)
            throws RSException;


    /**
     * Returns a list of production bundles for the given transform process revision
     * and life cycle phases.
     *
     * @param aTXFormRevisionId id of the transform process revision to filter
     * @param aPhases set of phases to filter by
     * @return filtered list of production bundles
     * @throws RSException if a failure occurs
     */
    public List<RSProductionBundle> getByTXFormRevisionAndPhases(String aTXFormRevisionId, Set<RSLifecyclePhase> aPhases) throws RSException;

    /**
     * Returns a list of production bundles for the given library revision
     * and life cycle phases.
     *
     * @param aLibRevisionId id of the library revision to filter
     * @param aPhases set of phases to filter by
     * @return filtered list of production bundles
     * @throws RSException if a failure occurs
     */
    public List<RSProductionBundle> getByLibraryRevisionAndPhases(String aLibRevisionId, Set<RSLifecyclePhase> aPhases) throws RSException;

    /**
     * Returns the productive production bundle for the given schema.
     *
     * @param aSchemaId id of the schema
     * @return productive bundle or null
     * @throws RSException if a failure occurs
     */
    RSProductionBundle getProductiveBySchema(String aSchemaId) throws RSException;

    /**
     * Returns the test production bundle for the given schema.
     *
     * @param aSchemaId id of the schema
     * @return test bundle or null
     * @throws RSException if a failure occurs
     */
    RSProductionBundle getTestBySchema(String aSchemaId) throws RSException;

    /**
     * Deletes a production bundle.
     *
     * @param aProductionBundleId id of the production bundle to delete
     * @throws RSException if a failure occurs
     */
    void delete(String aProductionBundleId) throws RSException;

    /**
     * Obtains an exclusive lock.
     *
     * @throws RSException if a failure occurs
     */
    void getExclusiveLock() throws RSException;
}
