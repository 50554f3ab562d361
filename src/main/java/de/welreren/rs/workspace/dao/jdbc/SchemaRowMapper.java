/*
 * Maps rows to RSSchema entities by supplying a new empty RSSchema, and inherits
 * WorkspaceObjectRowMapper's mapRow for the shared workspace-object columns.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row Mapper for RSSchema Object
 *
 */
public class SchemaRowMapper extends WorkspaceObjectRowMapper<RSSchema> {

    @Override
    protected RSSchema createInstance(ResultSet aResultSet) throws SQLException {
        return new RSSchema();
    }
}
