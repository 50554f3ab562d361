package de.welreren.rs.workspace.service.font;

import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;

/**
 * DAO-Interface für RSWorkspaceFont
 */
public interface FontDAO extends WorkspaceObjectDAO<RSWorkspaceFont> {

}
