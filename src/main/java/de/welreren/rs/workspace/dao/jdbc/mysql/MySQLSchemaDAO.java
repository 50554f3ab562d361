/*
 * Ties schema objects to the rs_schema table and SchemaRowMapper; the inherited
 * MySQLWorkspaceObjectDAO code runs the SQL with the table name and mapper supplied here.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.dao.jdbc.SchemaRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaDAO;

public class MySQLSchemaDAO extends MySQLWorkspaceObjectDAO<RSSchema> implements SchemaDAO {
	@Override
	protected String getTable() {
		return "rs_schema";
	}

	@Override
	protected WorkspaceObjectRowMapper<RSSchema> getRowMapper() {
		return new SchemaRowMapper();
	}
}
