/*
 * Data access for library revisions that hold RSLibraryContent; it adds nothing to RevisionDAO.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.dao.RevisionDAO;

public interface LibraryRevisionDAO extends RevisionDAO<RSLibraryContent> {

  
}
