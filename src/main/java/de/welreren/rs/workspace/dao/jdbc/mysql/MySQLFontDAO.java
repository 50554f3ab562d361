/*
 * Points the generic workspace-object DAO at the rs_font table, with FontRowMapper turning rows
 * into RSWorkspaceFont objects.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.dao.jdbc.FontRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.font.FontDAO;

public class MySQLFontDAO extends MySQLWorkspaceObjectDAO<RSWorkspaceFont> implements FontDAO
{
	@Override protected String getTable() { return "rs_font";	}
	@Override protected WorkspaceObjectRowMapper<RSWorkspaceFont> getRowMapper()
	{
		// A new mapper is created on every call.
		return new FontRowMapper();
	}
}
