package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;

/**
 * Schemas use only the operations inherited from WorkspaceObjectDAO.
 */
public interface SchemaDAO extends WorkspaceObjectDAO<RSSchema> {
	
	// no other methods defined !!
	
} // SchemaDAO
