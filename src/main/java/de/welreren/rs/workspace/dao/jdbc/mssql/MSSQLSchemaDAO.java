/*
 * Binds the generic workspace-object DAO to schema storage in SQL Server by supplying the table
 * name rs_schema and a new SchemaRowMapper for each read.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.dao.jdbc.SchemaRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaDAO;

public class MSSQLSchemaDAO extends MSSQLWorkspaceObjectDAO<RSSchema> implements SchemaDAO
{
    @Override
    protected String getTable()
    {
        return "rs_schema";
    }

    @Override
    protected WorkspaceObjectRowMapper<RSSchema> getRowMapper()
    {
        return new SchemaRowMapper();
    }

}
