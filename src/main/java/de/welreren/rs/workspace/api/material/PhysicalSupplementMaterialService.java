package de.welreren.rs.workspace.api.material;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

/**
 * Client facing lifecycle operations for physical supplement materials.
 */
public interface PhysicalSupplementMaterialService extends MaterialService<RSPhysicalSupplementMaterial> {
}
