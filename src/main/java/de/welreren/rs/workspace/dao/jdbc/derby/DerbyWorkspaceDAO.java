/*
 * Stores workspace records in one Derby table through the Spring JDBC template inherited from
 * AbstractJdbcDAO, and maps rows back with the two shared mappers. Lookups by id or by name return
 * one workspace or null. List queries return only ids. Writes bind locks and properties as BLOB
 * byte arrays, and the table can be locked exclusively.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyWorkspaceDAO extends AbstractJdbcDAO implements WorkspaceDAO {
  private static final WorkspaceRowMapper WORKSPACE_ROW_MAPPER = new WorkspaceRowMapper();
  private static final StringRowMapper WORKSPACE_ID_ROW_MAPPER = new StringRowMapper();
  private static final String WORKSPACE_TABLE_NAME = "rs_workspace";

  @Override
  protected void validateTableStructure() throws Exception {
    // Schema and table are upper-cased because Derby stores unquoted identifiers in upper case.
    // The remaining arguments are column-name and type pairs, e.g. ID is expected as CHAR and
    // LOCKS as BLOB.
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(WORKSPACE_TABLE_NAME),
        "ID", "CHAR", "CREATED", "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT",
        "EDITION", "BIGINT",
        "LOCKS", "BLOB",
        "NAME", "CHAR", "PROPERTIES", "BLOB");
  }

  @Override
  public void delete(String aID) throws Exception {
    getTemplate().update("delete from " + getTableName(WORKSPACE_TABLE_NAME) + " where id=?", new Object[] {aID});
  }

  @Override
  public RSWorkspace selectByID(String aID) throws Exception {
    List<RSWorkspace> workspaceResult = getTemplate().query(
        "select * from " + getTableName(WORKSPACE_TABLE_NAME) + " where id=?",
        WORKSPACE_ROW_MAPPER, new Object[] {aID});
    // The id acts as a unique key: two or more rows make the lookup throw instead of picking one,
    // and no row yields null.
    if (workspaceResult.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if (workspaceResult.isEmpty()) {
      return null;
    }
    return workspaceResult.get(0);
  }

  @Override
  public RSWorkspace selectByName(String aName) throws Exception {
    List<RSWorkspace> workspaceResult = getTemplate().query(
        "select * from " + getTableName(WORKSPACE_TABLE_NAME) + " where name=?",
        WORKSPACE_ROW_MAPPER, new Object[] {aName});
    // Same rule as selectByID but keyed on name, so two workspaces sharing a name make this lookup
    // throw.
    if (workspaceResult.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByName': " + aName);
    }
    if (workspaceResult.isEmpty()) {
      return null;
    }
    return workspaceResult.get(0);
  }

  @Override
  public List<String> selectByQuery(RSWorkspaceQuery aQuery) throws Exception {
    // A null query yields an empty list, not every id.
    if (aQuery == null) {
      return new ArrayList<String>();
    }

    StringBuffer buffer = new StringBuffer("");
    // the search text is bound as a parameter, not inlined into the SQL
    List<Object> params = new ArrayList<Object>();
    // The search text is matched anywhere in the name; % and _ inside it keep their LIKE meaning
    // because they are not escaped.
    if (aQuery.getQuery() != null) {
      buffer.append("where name like ? ");
      params.add("%" + aQuery.getQuery() + "%");
    }
    // A limit of 0 means no cap. Otherwise Derby's FETCH FIRST clause caps the rows, e.g. text ab
    // with limit 10 gives select id from the table where name like ? FETCH FIRST 10 ROWS ONLY,
    // with parameter %ab%.
    if (aQuery.getLimit() != 0) {
      buffer.append("FETCH FIRST " + aQuery.getLimit() + " ROWS ONLY");
    }

    List<String> result;
    // With neither text nor limit the buffer stays empty and no SQL runs, so a default query
    // returns no ids; selectAll lists them all.
    if (buffer.length() > 0) {
      result =
          getTemplate()
              .query(
                  "select id from " + getTableName(WORKSPACE_TABLE_NAME) + " "
                      + buffer.toString(),
                  WORKSPACE_ID_ROW_MAPPER, params.toArray());
    } else {
      result = new ArrayList<String>();
    }

    return result;
  }

  @Override
  public List<String> selectAll() throws Exception {
    return getTemplate().query("select id from " + getTableName(WORKSPACE_TABLE_NAME),
        WORKSPACE_ID_ROW_MAPPER,
        new Object[] {});
  }

  @Override
  public void insert(RSWorkspace aWorkspace) throws Exception {
    if (aWorkspace == null) {
      throw new Exception("illegal null-workspace");
    }
    // Locks and properties are turned into bytes by toByteArray and wrapped as BLOB parameters, so
    // the driver binds them with that SQL type rather than inferring it.
    getTemplate().update(
        "insert into " + getTableName(WORKSPACE_TABLE_NAME)
            + " (id, created, updated, generation, edition, locks, name, properties)"
            + " values(?,?,?,?,?,?,?,?)",
        new Object[] {aWorkspace.getID(), aWorkspace.getCreated(), aWorkspace.getUpdated(),
            aWorkspace.getGeneration(), aWorkspace.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getLocks())),
            aWorkspace.getName(),
            new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getProperties()))});
  }

  @Override
  public void update(RSWorkspace aWorkspace) throws Exception {
    if (aWorkspace == null) {
      throw new Exception("illegal null-workspace");
    }
    // Every column but id is overwritten. The id comes last because it fills the where
    // placeholder, and an unknown id updates no row without raising an error.
    getTemplate().update(
        "update " + getTableName(WORKSPACE_TABLE_NAME)
            + " set created=?, updated=?, generation=?, edition=?, locks=?, name=?, properties=? where id=?",
        new Object[] {aWorkspace.getCreated(), aWorkspace.getUpdated(),
            aWorkspace.getGeneration(), aWorkspace.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getLocks())),
            aWorkspace.getName(),
            new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getProperties())),
            aWorkspace.getID()});
  }

  @Override
  public void getExclusiveLock() throws Exception {
    // Derby holds this exclusive table lock until the current transaction ends, so it only guards
    // work done inside that transaction.
    int cnt =
        getTemplate().update(
            "lock table " + getTableName(WORKSPACE_TABLE_NAME) + " in exclusive mode",
            new Object[] {});
    // Only a negative count is treated as failure.
    if (cnt < 0) {
      throw new Exception("can't get exclusive lock");
    }
  }
}
