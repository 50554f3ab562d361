/*
 * Binds the generic workspace-object DAO to the rs_library table and to library row mapping; every
 * query and write is inherited from DerbyWorkspaceObjectDAO.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.dao.jdbc.LibraryRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.library.LibraryDAO;

public class DerbyLibraryDAO extends DerbyWorkspaceObjectDAO<RSLibrary> implements LibraryDAO {
	@Override
	protected String getTable() {
		return "rs_library";
	}
	
	@Override
	protected WorkspaceObjectRowMapper<RSLibrary> getRowMapper() {
		return new LibraryRowMapper();
	}
	
}
