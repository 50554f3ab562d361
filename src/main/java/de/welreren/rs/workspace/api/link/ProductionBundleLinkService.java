package de.welreren.rs.workspace.api.link;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundleLink;

import java.util.List;

/**
 * Full lifecycle management for production bundle links: creation, updates,
 * deletion, and queries scoped to schemas, bundles, or workspaces.
 */
public interface ProductionBundleLinkService {

    /**
     * Persists a new production bundle link.
     *
     * @param aProductionBundleLink link to create
     * @return persisted production bundle link
     * @throws RSException if a failure occurs
     */
    RSProductionBundleLink create(RSProductionBundleLink aProductionBundleLink) throws RSException;

    /**
     * Performs an update on a production bundle link.
     *
     * @param aProductionBundleLink production bundle link to update
     * @return updated production bundle link
     * @throws RSException if a failure occurs
     */
    RSProductionBundleLink update(RSProductionBundleLink aProductionBundleLink) throws RSException;

    /**
     * Deletes a production bundle link.
     *
     * @param aId id of the production bundle link to delete
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;

    /**
     * Loads a production bundle link by id.
     *
     * @param aId id of the production bundle link
     * @return production bundle link or null
     * @throws RSException if a failure occurs
     */
    RSProductionBundleLink getByID(String aId) throws RSException;

    /**
     * Loads a production bundle link by its name.
     *
     * @param aName name of the production bundle link
     * @return production bundle link or null if not found
     * @throws RSException if a failure occurs
     */
    RSProductionBundleLink getByName(String aName) throws RSException;

    /**
     * Loads all production bundle links for a schema.
     *
     * @param aSchemaId id of the schema
     * @return list of linked production bundles
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundleLink> getBySchema(String aSchemaId) throws RSException;

    /**
     * Loads all production bundle links for a given bundle.
     *
     * @param aBundleId id of the bundle
     * @return list of production bundle links
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundleLink> getByBundle(String aBundleId) throws RSException;

    /**
     * Loads all production bundle links for a workspace.
     *
     * @param aWorkspaceId id of the workspace
     * @return list of production bundle links
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundleLink> getByWorkspace(String aWorkspaceId) throws RSException;

    /**
     * Loads all production bundle links.
     *
     * @return list of production bundle links
     * @throws RSException if a failure occurs
     */
    List<RSProductionBundleLink> getAll() throws RSException;

    /**
     * Obtains an exclusive lock.
     *
     * @throws RSException if a failure occurs
     */
    void getExclusiveLock() throws RSException;
}
