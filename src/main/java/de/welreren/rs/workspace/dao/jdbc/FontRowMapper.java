/*
 * Maps rows to RSWorkspaceFont objects; all column handling is inherited from
 * WorkspaceObjectRowMapper, and this class only supplies the concrete instance.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSWorkspaceFont;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * workspace font row mapper
 */
public class FontRowMapper extends WorkspaceObjectRowMapper<RSWorkspaceFont> {

	@Override
	protected RSWorkspaceFont createInstance(ResultSet aResultSet) throws SQLException {
		return new RSWorkspaceFont();
	}


}
