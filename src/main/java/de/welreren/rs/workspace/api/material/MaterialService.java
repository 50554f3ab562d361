package de.welreren.rs.workspace.api.material;

import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.service.WorkspaceObjectService;

/**
 * Generic lifecycle operations shared by all workspace materials.
 */
public interface MaterialService<T extends RSWorkspaceMaterial> extends WorkspaceObjectService<T> {
}
