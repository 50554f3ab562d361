/*
 * Stores workspace ACLs in two tables: rs_workspace_acl holds one row per ACL with locks, user
 * groups and access rules as BLOBs, and rs_workspace_acl_user holds one row per user, linked by
 * acl_id. Every read that returns an ACL loads its row first and then fills its user set with a
 * second query on acl_id. Writes keep the two tables in step: insert adds the ACL row then its
 * user rows, update rewrites the row and replaces its user rows, and delete removes user rows
 * before the ACL row.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceACLRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * derby-jdbc-dao for acl's
 */
public class DerbyWorkspaceACLDAO extends AbstractJdbcDAO implements WorkspaceACLDAO {
  
  /** acl-row-mapper */
  private final static WorkspaceACLRowMapper WORKSPACE_ACL_ROW_MAPPER = new WorkspaceACLRowMapper();
  /** acl-user-row-mapper */
  private final static StringRowMapper WORKSPACE_ACL_USER_ROW_MAPPER = new StringRowMapper("acl_user");
  /** acl-id-row-mapper */
  private final static StringRowMapper WORKSPACE_ACL_ID_ROW_MAPPER = new StringRowMapper("acl_id");
  /** the acl-table */
  private static final String WORKSPACE_ACL_TABLE_NAME = "rs_workspace_acl";
  /** the acl-user-table */
  private static final String WORKSPACE_ACL_USER_TABLE_NAME = "rs_workspace_acl_user";

  @Override
  protected void validateTableStructure() throws Exception {
    // Both tables are checked; the user table needs only its two link columns, ACL_ID and
    // ACL_USER.
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(WORKSPACE_ACL_TABLE_NAME),
        "ID", "CHAR", 
        "CREATED", "TIMESTAMP", 
        "UPDATED", "TIMESTAMP", 
        "GENERATION", "BIGINT", 
        "EDITION", "BIGINT", 
        "LOCKS", "BLOB",
        "WORKSPACE", "CHAR",
        "USER_GROUPS", "BLOB",
        "ACCESS_RULES", "BLOB");
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(WORKSPACE_ACL_USER_TABLE_NAME),
        "ACL_ID", "CHAR", 
        "ACL_USER", "CHAR");
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#delete(java.lang.String)
   */
  @Override
  public void delete(String aclId) throws Exception {
    // User rows go first so no user row is left naming a removed ACL; neither delete fails when
    // nothing matches.
    getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?", aclId);
    getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where id=?", aclId);
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#selectByID(java.lang.String)
   */
  @Override
  public RSWorkspaceACL selectByID(String aclId) throws Exception {
    List<RSWorkspaceACL> result = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where id=?", 
        WORKSPACE_ACL_ROW_MAPPER, aclId);
    // More than one row for an id raises an unchecked exception, no row returns null, and users
    // are loaded only once the ACL is found.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aclId);
    }
    if (result.isEmpty()) {
      return null;
    }
    RSWorkspaceACL acl = result.get(0);
    List<String> userResult = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?", 
        WORKSPACE_ACL_USER_ROW_MAPPER, aclId);
    // The user list is copied into a HashSet, so a user stored twice for the same ACL appears
    // once.
    acl.setUsers(new HashSet<>(userResult));
    return acl;
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#selectByWorkspace(java.lang.String)
   */
  @Override
  public RSWorkspaceACL selectByWorkspace(String workspace) throws Exception {
    List<RSWorkspaceACL> result = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where workspace=?", 
        WORKSPACE_ACL_ROW_MAPPER, workspace);
    // Each workspace is expected to have at most one ACL; its user rows are then looked up by the
    // found ACL's id, not by the workspace.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByWorkspace': " + workspace);
    }
    if (result.isEmpty()) {
      return null;
    }
    RSWorkspaceACL acl = result.get(0);
    List<String> userResult = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?", 
        WORKSPACE_ACL_USER_ROW_MAPPER, acl.getID());
    acl.setUsers(new HashSet<>(userResult));
    return acl;
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#selectByUser(java.lang.String)
   */
  @Override
  public List<RSWorkspaceACL> selectByUser(String user) throws Exception {
    List<RSWorkspaceACL> acls = new ArrayList<>();
    // Reads the acl_id of every user row naming this user; each id is then resolved with
    // selectByID, costing two queries per ACL.
    List<String> ids = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_user=?", 
        WORKSPACE_ACL_ID_ROW_MAPPER, user);
    for (String next : ids) {
      RSWorkspaceACL acl = selectByID(next);
      // An id whose ACL row is gone yields null from selectByID and is skipped, so the list holds
      // only ACLs that still exist.
      if (acl != null) {
        acls.add(acl);
      }
    }
    return acls;
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#selectAll()
   */
  @Override
  public List<RSWorkspaceACL> selectAll() throws Exception {
    // One query for all ACL rows, then one user query per ACL; with no ACLs the list is empty and
    // no user query runs.
    List<RSWorkspaceACL> result = getTemplate().query("select * from " 
        + getTableName(WORKSPACE_ACL_TABLE_NAME), WORKSPACE_ACL_ROW_MAPPER, new Object[0]);
    for (RSWorkspaceACL next : result) {
      List<String> userResult = getTemplate().query("select * from " 
          + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?", 
          WORKSPACE_ACL_USER_ROW_MAPPER, next.getID());
      next.setUsers(new HashSet<>(userResult));
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#insert(de.welreren.rs.workspace.api.RSWorkspaceACL)
   */
  @Override
  public void insert(RSWorkspaceACL acl) throws Exception {
    if (acl == null) {
      throw new Exception("illegal null-workspace-acl");
    }
    // Values are bound by position in the given column order; locks, user groups and access rules
    // are serialized with toByteArray and typed as BLOB.
    getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_TABLE_NAME) 
        + " (id, created, updated, generation, edition, locks, workspace, user_groups, access_rules) values(?,?,?,?,?,?,?,?,?)", 
        new Object[] {
            acl.getID(), acl.getCreated(), acl.getUpdated(), acl.getGeneration(), acl.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getLocks())), acl.getWorkspace(),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getUserGroups())),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getAccessRules()))
        });
    // A null user set leaves the ACL with no user rows; otherwise one row per user is inserted
    // after the ACL row.
    if (acl.getUsers() != null) {
      for (String next : acl.getUsers()) {
        getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) 
            + " (acl_id, acl_user) values(?,?)", acl.getID(), next);
      }
    }
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO#update(de.welreren.rs.workspace.api.RSWorkspaceACL)
   */
  @Override
  public void update(RSWorkspaceACL acl) throws Exception {
    if (acl == null) {
      throw new Exception("illegal null-workspace-acl");
    }
    // Overwrites every ACL column but id, created included; the id comes last because it binds the
    // where clause.
    getTemplate().update("update " + getTableName(WORKSPACE_ACL_TABLE_NAME) 
        + " set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, user_groups=?, access_rules=? where id=?", 
        new Object[] {
            acl.getCreated(), acl.getUpdated(), acl.getGeneration(), acl.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getLocks())), acl.getWorkspace(),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getUserGroups())),
            new SqlParameterValue(Types.BLOB, toByteArray(acl.getAccessRules())), acl.getID()
        });
    // User rows are replaced rather than merged: all rows for this id are deleted, then the
    // current set is written, so a null set leaves the ACL with no users.
    getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) 
        + " where acl_id=?", acl.getID());
    if (acl.getUsers() != null) {
      for (String next : acl.getUsers()) {
        getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) 
            + " (acl_id, acl_user) values(?,?)", acl.getID(), next);
      }
    }
  }
  
  @Override
  public void getExclusiveLock() throws Exception {
    // Locks only the ACL table, not the user table, until the transaction ends; only a negative
    // count is treated as failure.
    int cnt = getTemplate().update("lock table " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " in exclusive mode", new Object[0]);
    if (cnt < 0) {
      throw new Exception("can't get exclusive lock");
    }
  }
}
