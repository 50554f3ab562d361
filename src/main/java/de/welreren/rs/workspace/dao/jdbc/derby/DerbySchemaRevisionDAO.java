/*
 * Binds the Derby revision DAO to the rs_revision_schema table and SchemaRevisionRowMapper, and
 * adds a query that lists the id of every stored schema revision.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.SchemaRevisionRowMapper;
import de.welreren.rs.workspace.service.schema.SchemaRevisionDAO;

import java.util.List;

/**
 * derby-jdbc-dao for schema-revisions
 */
public class DerbySchemaRevisionDAO extends DerbyRevisionDAO<RSSchemaContent> implements SchemaRevisionDAO {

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
    // Reads only the id column of all rows, with no filter or ordering; an empty table gives an
    // empty list.
    return getTemplate().query("select id from " 
        + getTableName(getTable()), revisionIDRowMapper, new Object[0]);
  }
}
