/*
 * Provides generic Derby storage for workspace objects, one table per concrete subclass. Each
 * subclass supplies its table name and row mapper through getTable and getRowMapper. Every
 * statement is built from those two hooks, so a subclass only binds a type to its table. Objects
 * are looked up by id or by name within a workspace, listed by workspace and lifecycle phase, and
 * written with locks and properties bound as BLOB byte arrays.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;

import java.sql.Types;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;

public abstract class DerbyWorkspaceObjectDAO<T extends RSWorkspaceObject> extends AbstractJdbcDAO implements
    WorkspaceObjectDAO<T> {
  /**
   * Called on every query; the mapper turns each result row into a T.
   */
  protected abstract WorkspaceObjectRowMapper<T> getRowMapper();
  protected abstract String getTable();

  @Override
  protected void validateTableStructure() throws Exception {
    // Gives the column-name and type pairs every subclass table must have, upper-cased to match
    // Derby's catalog. DESCRIPTION is the only VARCHAR column.
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(getTable()),
        "ID", "CHAR", "CREATED", "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT",
        "LOCKS", "BLOB", "WORKSPACE", "CHAR", "NAME", "CHAR", "PHASE", "CHAR", "DESCRIPTION", "VARCHAR", "PROPERTIES",
        "BLOB");
  }

  @Override
  public void delete(String aID) throws Exception {
    getTemplate().update("delete from " + getTableName(getTable()) + " where id=?", new Object[] {aID});
  }

  @Override
  public T selectByID(String aID) throws Exception {
    List<T> result = getTemplate().query(
        "select * from " + getTableName(getTable()) + " where id=?",
        getRowMapper(), new Object[] {aID});
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if (result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public T selectByNameAndWorkspace(String aName, String aWorkspace) throws Exception {
    // A name only has to be unique inside one workspace. Two rows for the same name and workspace
    // make the lookup throw, and none gives null.
    List<T> result = getTemplate().query(
        "select * from " + getTableName(getTable()) + " where name=? and workspace=?",
        getRowMapper(), new Object[] {aName, aWorkspace});
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByNameAndWorkspace': " + aName + ", " + aWorkspace);
    }
    if (result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public List<T> selectByWorkspace(String aWorkspace) throws Exception {
    // Passes RSLifecyclePhase.ALL_PHASES so the phase filter admits every phase.
    return selectByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ALL_PHASES);
  }

  @Override
  public List<T> selectByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws Exception {
    // JDBCUtil builds the phase condition from the template and the phase set, with false given as
    // the alternative text. CoreUtil.toFlatObjectArray puts the workspace id first, matching the
    // placeholder order, then the phases in string form.
    return getTemplate().query(
        "select * from " + getTableName(getTable()) + " where workspace=? and "
            + JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases),
        getRowMapper(), CoreUtil.toFlatObjectArray(true, aWorkspace,
            CoreUtil.toStringElements(aPhases)));
  }

  @Override
  public void insert(T aT) throws Exception {
    if (aT == null) {
      throw new Exception("illegal null-workspace-object");
    }
    // getPhase must not be null because its toString is called. The phase is stored as that
    // string, the same form the phase query binds.
    getTemplate().update(
        "insert into " + getTableName(getTable())
            + " (id, created, updated, generation, edition, locks, workspace, name, description, phase, properties)"
            + " values(?,?,?,?,?,?,?,?,?,?,?)",
        new Object[] {aT.getID(),
            aT.getCreated(), aT.getUpdated(), aT.getGeneration(), aT.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(aT.getLocks())),
            aT.getWorkspace(), aT.getName(), aT.getDescription(), aT.getPhase().toString(),
            new SqlParameterValue(Types.BLOB, toByteArray(aT.getProperties()))});
  }

  @Override
  public void update(T aT) throws Exception {
    if (aT == null) {
      throw new Exception("illegal null-workspace-object");
    }
    // The id is bound last for the where clause. Workspace is among the overwritten columns, so an
    // update can move an object to another workspace.
    getTemplate().update(
        "update " + getTableName(getTable())
            + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, phase=?, properties=?"
            + " where id=?",
        new Object[] {aT.getCreated(), aT.getUpdated(),
            aT.getGeneration(), aT.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(aT.getLocks())),
            aT.getWorkspace(), aT.getName(), aT.getDescription(), aT.getPhase().toString(),
            new SqlParameterValue(Types.BLOB, toByteArray(aT.getProperties())),
            aT.getID()});
  }

  @Override
  public void getExclusiveLock() throws Exception {
    // Locks only this subclass's table with Derby's LOCK TABLE; only a negative count is treated
    // as failure.
    int cnt = getTemplate().update(
        "lock table " + getTableName(getTable())
            + " in exclusive mode",
        new Object[] {});
    if (cnt < 0) {
      throw new Exception("can't get exclusive lock");
    }
  }

}
