/*
 * Ties schema revision content to the rs_revision_schema table and SchemaRevisionRowMapper for the
 * inherited MySQLRevisionDAO, and adds a query listing every revision id.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.SchemaRevisionRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.List;

public class MySQLSchemaRevisionDAO extends MySQLRevisionDAO<RSSchemaContent> implements SchemaRevisionDAO {
	@Override
	protected String getTable() {
		return "rs_revision_schema";
	}

    @Override
    protected RevisionRowMapper<RSSchemaContent> getRevisionRowMapper() {
        return new SchemaRevisionRowMapper();
    }

    @Override
    public List<String> selectAll() throws Exception {
        // Returns the id of every revision row in the table, read through the inherited id mapper,
        // or an empty list when the table has none.
        List<String> result = getTemplate().query("select id from " + getTableName(getTable()), revisionIDRowMapper, new Object[] { });
        return result;
    }
}
