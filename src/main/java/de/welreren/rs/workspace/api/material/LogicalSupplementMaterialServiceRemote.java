package de.welreren.rs.workspace.api.material;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;

import java.util.List;

/**
 * View model for creating, updating, and querying logical supplement materials.
 */
public interface LogicalSupplementMaterialServiceRemote {

    /**
     * Persists a new logical supplement material.
     *
     * @param aLogicalSupplementMaterial resource to create
     * @return persisted logical supplement material
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSLogicalSupplementMaterial> create(RSLogicalSupplementMaterial aLogicalSupplementMaterial) throws RSException;

    /**
     * Updates an existing logical supplement material.
     *
     * @param aLogicalSupplementMaterial logical supplement material to update
     * @return updated logical supplement material
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSLogicalSupplementMaterial> update(RSLogicalSupplementMaterial aLogicalSupplementMaterial) throws RSException;

    /**
     * Loads a logical supplement material by id.
     *
     * @param aId id of the logical supplement material
     * @return logical supplement material or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSLogicalSupplementMaterial> getByID(String aId) throws RSException;

    /**
     * Loads all logical supplement materials associated with a workspace.
     *
     * @param aWorkspaceId id of the workspace
     * @return list of logical supplement materials
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSLogicalSupplementMaterial>> getByWorkspace(String aWorkspaceId) throws RSException;

    /**
     * Deletes a logical supplement material.
     *
     * @param aId id of the logical supplement material to delete
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;
}
