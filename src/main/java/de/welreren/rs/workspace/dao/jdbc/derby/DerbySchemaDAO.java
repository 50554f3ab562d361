/*
 * Binds the shared Derby workspace-object DAO to the rs_schema table and SchemaRowMapper, so
 * inherited operations read and write RSSchema rows there.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.dao.jdbc.SchemaRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaDAO;

/**
 * derby-jdbc-dao for schema's
 */
public class DerbySchemaDAO extends DerbyWorkspaceObjectDAO<RSSchema> implements SchemaDAO {
  
  @Override
  protected String getTable() {
    return "rs_schema";
  }
  @Override
  protected WorkspaceObjectRowMapper<RSSchema> getRowMapper() {
    // A new mapper instance is made on each call.
    return new SchemaRowMapper();
  }
}
