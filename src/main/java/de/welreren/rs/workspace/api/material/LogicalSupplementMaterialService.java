package de.welreren.rs.workspace.api.material;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;

/**
 * Client facing lifecycle operations for logical supplement materials.
 */
public interface LogicalSupplementMaterialService extends MaterialService<RSLogicalSupplementMaterial> {
}
