package de.welreren.rs.workspace.api.production;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSNode;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSWorkspace;

import java.util.Date;
import java.util.List;

/**
 * Remote view for updating and inspecting production bundles.
 */
public interface ProductionBundleServiceRemote {

    /**
     * Loads a production bundle by its id.
     *
     * @param aId id of the production bundle
     * @return remote entity or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> getByID(String aId) throws RSException;

    /**
     * Loads all production bundles of a given workspace.
     *
     * @param aWorkspaceId id of the workspace
     * @return remote entities
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSProductionBundle>> getByWorkspace(String aWorkspaceId) throws RSException;

    /**
     * Loads all production bundles of a given schema.
     *
     * @param aSchemaId id of the schema
     * @return remote entities
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSProductionBundle>> getBySchema(String aSchemaId) throws RSException;

    /**
     * Loads all production bundles referenced by a given schema revision.
     *
     * @param aSchemaRevId id of the schema revision
     * @return remote entities
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSProductionBundle>> getBySchemaRevision(String aSchemaRevId) throws RSException;

    /**
     * Loads a workspace as a tree node.
     *
     * @param aWorkspaceId id of the workspace to load
     * @return node of remote entities
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSNode<RSWorkspace>> getNodeByWorkspace(String aWorkspaceId)
            throws RSException;

    /**
     * Updates a production bundle.
     *
     * @param aProductionBundle production bundle to persist
     * @param aComment          comment to be added to the production bundle
     * @return prepared production bundle
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> update(RSProductionBundle aProductionBundle, String aComment)
            throws RSException;

    /**
     * Sets the production bundle status according to the supplied value and returns
     * the result as a new entity.
     * For activating or deactivating a bundle, see {@link #activate(String)} and
     * {@link #deactivate(String)}; for the productive state, see
     * {@link #setProductive(String, String)}.
     *
     * @param aBundleId id of the bundle to update
     * @param aBundleStatus new status of the production bundle
     * @param aComment comment to be added to the production bundle
     * @return modified production bundle or null if not found
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> setStatus(String aBundleId, RSProductionBundleStatus aBundleStatus,
                                                 String aComment) throws RSException;

    /**
     * Sets the given production bundle as the productive one.
     *
     * @param aBundleId id of the bundle to mark productive
     * @param aComment comment to be added to the production bundle
     * @return updated production bundle or null if not found
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> setProductive(String aBundleId, String aComment)
            throws RSException;

    /**
     * Schedules a production bundle to be set productive at a given date.
     *
     * @param aId          id of the production bundle
     * @param aScheduled   date to apply productive state
     * @param aTransformId id of the transform process revision
     * @return updated production bundle
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> setProductiveScheduler(String aId,
                                                              Date aScheduled,
                                                              String aTransformId)
            throws RSException;

    /**
     * Removes a previously scheduled productive configuration.
     *
     * @param aBundleId    id of the production bundle
     * @param aTransformId id of the transform process revision
     * @return updated production bundle
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundle> resetProductiveScheduler(String aBundleId,
                                                                String aTransformId)
            throws RSException;

    /**
     * Sets the life cycle phase of the production bundle to the supplied value.
     * For the productive state see {@link #setProductive(String, String)} and
     * {@link #setProductiveScheduler(String, java.util.Date, String)}; for
     * activation see {@link #activate(String)} and {@link #deactivate(String)}.
     *
     * @param aId id of the production bundle
     * @param aPhase new phase of the production bundle
     * @return updated production bundle
     * @throws RSException if a failure occurs
     */
    public RSEntityRemote<RSProductionBundle> switchToLifecyclePhase(String aId, RSLifecyclePhase aPhase) throws RSException;
    
    /**
     * Activates a bundle - sets status <b>active</b>
     * @param aBundleId id of the bundle
     * @return modified production bundle
     * @throws RSException  if a failure occurs
     */
    public RSEntityRemote<RSProductionBundle> activate(String aBundleId) throws RSException;
    
    /**
     * Deactivates a bundle - sets status <b>inactive</b>
     * @param aBundleId id of the bundle
     * @return modified production bundle
     * @throws RSException  if a failure occurs
     */
    public RSEntityRemote<RSProductionBundle> deactivate(String aBundleId) throws RSException;

}
