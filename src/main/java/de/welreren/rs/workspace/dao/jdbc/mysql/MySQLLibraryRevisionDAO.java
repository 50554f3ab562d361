/*
 * Supplies only the table name, rs_revision_library, so the generic MySQLRevisionDAO can store
 * RSLibraryContent revisions.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.library.LibraryRevisionDAO;

public class MySQLLibraryRevisionDAO extends MySQLRevisionDAO<RSLibraryContent>
    implements LibraryRevisionDAO
{
    @Override
    protected String getTable()
    {
        return "rs_revision_library";
    }
}
