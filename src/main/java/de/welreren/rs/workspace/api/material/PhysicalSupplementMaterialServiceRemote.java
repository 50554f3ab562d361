package de.welreren.rs.workspace.api.material;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

import java.util.List;

/**
 * View model for creating, updating, retrieving, and deleting physical supplement materials.
 */
public interface PhysicalSupplementMaterialServiceRemote {

    /**
     * Persists a new physical supplement material.
     *
     * @param aPhysicalSupplementMaterial resource to create
     * @return persisted physical supplement material
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSPhysicalSupplementMaterial> create(RSPhysicalSupplementMaterial aPhysicalSupplementMaterial) throws RSException;

    /**
     * Updates an existing physical supplement material.
     *
     * @param aPhysicalSupplementMaterial physical supplement material to update
     * @return updated physical supplement material
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSPhysicalSupplementMaterial> update(RSPhysicalSupplementMaterial aPhysicalSupplementMaterial) throws RSException;

    /**
     * Loads a physical supplement material by id.
     *
     * @param aId id of the physical supplement material
     * @return physical supplement material or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSPhysicalSupplementMaterial> getByID(String aId) throws RSException;

    /**
     * Loads all physical supplement materials associated with a workspace.
     *
     * @param aWorkspaceId id of the workspace
     * @return list of physical supplement materials
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSPhysicalSupplementMaterial>> getByWorkspace(String aWorkspaceId) throws RSException;

    /**
     * Deletes a physical supplement material.
     *
     * @param aId id of the physical supplement material to delete
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;
}
