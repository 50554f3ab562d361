/*
 * Specializes the shared revision DAO for schema revisions by pointing it at the
 * rs_revision_schema table and mapping rows with SchemaRevisionRowMapper.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.SchemaRevisionRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.List;

/**
 * Implementation of the {@link SchemaRevisionDAO} via JDBC to an MSSQL database.
 * 
 */
public class MSSQLSchemaRevisionDAO extends MSSQLRevisionDAO<RSSchemaContent> implements SchemaRevisionDAO
{
    @Override
    protected String getTable()
    {
        return "rs_revision_schema";
    }

    @Override
    protected RevisionRowMapper<RSSchemaContent> getRevisionRowMapper()
    {
        return new SchemaRevisionRowMapper();
    }

    @Override
    public List<String> selectAll() throws Exception
    {
        // Lists the id of every schema revision with the inherited id mapper; an empty table gives
        // an empty list.
        return getTemplate().query("select id from " + getTableName(getTable()), revisionIDRowMapper);
    }

}
