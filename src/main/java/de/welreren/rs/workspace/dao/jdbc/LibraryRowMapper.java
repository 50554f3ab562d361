/*
 * Maps rows to RSLibrary objects, adding no columns to the inherited WorkspaceObjectRowMapper
 * handling and only choosing the instance class.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSLibrary;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * library row mapper
 */
public class LibraryRowMapper extends WorkspaceObjectRowMapper<RSLibrary> {

	@Override
	protected RSLibrary createInstance(ResultSet aResultSet) throws SQLException {
		return new RSLibrary();
	}


}
