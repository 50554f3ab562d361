/*
 * Binds the generic workspace-object DAO to the rs_font table and to font row mapping, so all
 * persistence logic comes from DerbyWorkspaceObjectDAO.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.dao.jdbc.FontRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.font.FontDAO;

public class DerbyFontDAO extends DerbyWorkspaceObjectDAO<RSWorkspaceFont> implements FontDAO {
	@Override
	protected String getTable() {
		return "rs_font";
	}
	
	@Override
	protected WorkspaceObjectRowMapper<RSWorkspaceFont> getRowMapper() {
		return new FontRowMapper();
	}

}
