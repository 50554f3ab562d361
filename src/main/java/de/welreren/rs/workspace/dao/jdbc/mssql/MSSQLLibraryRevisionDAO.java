/*
 * Binds the generic SQL Server revision DAO to the rs_revision_library table for library content
 * revisions.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.library.LibraryRevisionDAO;

public class MSSQLLibraryRevisionDAO extends MSSQLRevisionDAO<RSLibraryContent> implements
    LibraryRevisionDAO {

  @Override
  protected String getTable() {
    return "rs_revision_library";
  }

}
