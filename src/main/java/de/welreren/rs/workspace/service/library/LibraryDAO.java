/*
 * Data access for RSLibrary objects, with every operation inherited from WorkspaceObjectDAO.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;

public interface LibraryDAO extends WorkspaceObjectDAO<RSLibrary> {
  
}
