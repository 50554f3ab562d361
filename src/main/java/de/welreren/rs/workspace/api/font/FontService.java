/*
 * Font service over RSWorkspaceFont objects that adds, beyond the inherited WorkspaceObjectService
 * methods, a lookup by font name within one workspace ID.
 */
package de.welreren.rs.workspace.api.font;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.service.WorkspaceObjectService;

public interface FontService extends WorkspaceObjectService<RSWorkspaceFont> {
    RSWorkspaceFont getByNameAndWorkspace(String aName, String aWorkspaceID) throws RSException;
}
