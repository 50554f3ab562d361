/*
 * Points the generic revision DAO at the rs_revision_library table for library content; all query
 * logic is inherited.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.library.LibraryRevisionDAO;

public class DerbyLibraryRevisionDAO extends DerbyRevisionDAO<RSLibraryContent> implements LibraryRevisionDAO {
	@Override
	protected String getTable() {
		return "rs_revision_library";
	}
}
