/*
 * DAO type for workspace materials, taking all operations from WorkspaceObjectDAO.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;

public interface MaterialDAO<T extends RSWorkspaceMaterial> extends WorkspaceObjectDAO<T>
{

}
