/*
 * Maps rows to RSTXForm entities by supplying a new empty RSTXForm, and inherits
 * WorkspaceObjectRowMapper's mapRow for the shared workspace-object columns.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSTXForm;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row Mapper for RSTXForm Object
 *
 */
public class TXFormRowMapper extends WorkspaceObjectRowMapper<RSTXForm> {

    @Override
    protected RSTXForm createInstance(ResultSet aResultSet) throws SQLException {
        return new RSTXForm();
    }
}
