package de.welreren.rs.workspace.api.link;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundleLink;

import java.util.List;

/**
 * View layer service interface for production bundle links.
 */
public interface ProductionBundleLinkServiceRemote {

    /**
     * Persists a new production bundle link.
     *
     * @param aProductionBundleLink production bundle link to persist
     * @return persisted production bundle link
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundleLink> create(RSProductionBundleLink aProductionBundleLink) throws RSException;

    /**
     * Updates an existing production bundle link.
     *
     * @param aProductionBundleLink production bundle link to update
     * @return updated production bundle link
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundleLink> update(RSProductionBundleLink aProductionBundleLink) throws RSException;

    /**
     * Deletes a production bundle link.
     *
     * @param aId id of the production bundle link to delete
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;

    /**
     * Loads a production bundle link by its id.
     *
     * @param aId id of the production bundle link
     * @return remote entity wrapper or null if not found
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundleLink> getByID(String aId) throws RSException;

    /**
     * Loads a production bundle link by its name.
     *
     * @param aName name of the production bundle link
     * @return remote entity wrapper or null if not found
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSProductionBundleLink> getByName(String aName) throws RSException;

    /**
     * Loads all production bundle links for a schema.
     *
     * @param aSchemaId id of the schema
     * @return list of production bundle links
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSProductionBundleLink>> getBySchema(String aSchemaId) throws RSException;

    /**
     * Loads all production bundle links for a workspace.
     *
     * @param aWorkspaceId id of the workspace
     * @return list of production bundle links
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSProductionBundleLink>> getByWorkspace(String aWorkspaceId) throws RSException;
}
