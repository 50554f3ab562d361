/*
 * Binds the generic SQL Server workspace-object DAO to the rs_library table, reading rows with a
 * LibraryRowMapper created on each getRowMapper call.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.dao.jdbc.LibraryRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.library.LibraryDAO;

public class MSSQLLibraryDAO extends MSSQLWorkspaceObjectDAO<RSLibrary> implements
    LibraryDAO {

  @Override
  protected String getTable() {
    return "rs_library";
  }

  @Override
  protected WorkspaceObjectRowMapper<RSLibrary> getRowMapper() {
    return new LibraryRowMapper();
  }

}
