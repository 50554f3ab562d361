/*
 * Points the generic workspace-object DAO at the rs_library table, with LibraryRowMapper turning
 * rows into RSLibrary objects.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.dao.jdbc.LibraryRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.library.LibraryDAO;

public class MySQLLibraryDAO extends MySQLWorkspaceObjectDAO<RSLibrary> implements LibraryDAO
{
	@Override protected String getTable() { return "rs_library";	}
	@Override protected WorkspaceObjectRowMapper<RSLibrary> getRowMapper()
	{
		// A new mapper is created on every call.
		return new LibraryRowMapper();
	}
}
