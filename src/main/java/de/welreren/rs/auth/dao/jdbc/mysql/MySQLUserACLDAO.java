/*
 * Stores user access-control lists in MySQL across two tables: one row per ACL in the main table,
 * and one row per role in a role table keyed by the ACL id. Reads load the single ACL row first
 * and then attach its roles from a second query. Writes store the main row first, then (re)write
 * the role rows, while delete removes role rows before the ACL row. Table checks and exclusive
 * locking go through inherited helpers and systemDAO, and only the main ACL table is made
 * lockable.
 */
package de.welreren.rs.auth.dao.jdbc.mysql;

import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.dao.jdbc.UserACLRowMapper;
import de.welreren.rs.auth.service.user.UserACLDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLUserACLDAO extends MySQLLockableDAO implements UserACLDAO {

  private static final UserACLRowMapper USER_ACL_ROW_MAPPER = new UserACLRowMapper();
  private static final StringRowMapper USER_ACL_ROLE_ROW_MAPPER = new StringRowMapper("acl_role");
  private static final StringRowMapper USER_ACL_ID_ROW_MAPPER = new StringRowMapper("acl_id");

  private static final String USER_ACL_TABLE_NAME = "rs_user_acl";
  private static final String USER_ACL_ROLE_TABLE_NAME = "rs_user_acl_role";

  /**
   * Checks expected column name and type pairs for both tables in the schema (names upper-cased),
   * then makes only the main ACL table lockable, which getExclusiveLock relies on.
   */
  protected void validateTableStructure() throws Exception {
    validateTableStructure(toUpperCase(getSchema()),
        toUpperCase(USER_ACL_TABLE_NAME),
        "ID", "CHAR",
        "CREATED", "TIMESTAMP",
        "UPDATED", "TIMESTAMP",
        "GENERATION", "BIGINT",
        "EDITION", "BIGINT",
        "LOCKS", "LONGBLOB",
        "USER_ID", "CHAR");

    validateTableStructure(toUpperCase(getSchema()),
        toUpperCase(USER_ACL_ROLE_TABLE_NAME),
        "ACL_ID", "CHAR",
        "ACL_ROLE", "CHAR");

    systemDAO.ensureTableLockable(getTableName(USER_ACL_TABLE_NAME));
  }

  /**
   * Role rows go first so no role row is left pointing at an ACL id whose row is gone; an unknown
   * id deletes nothing and raises no error.
   */
  public void delete(final String aID) throws Exception {
    // delete acl_roles
    getTemplate().update("delete from " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", aID);
    // delete acl
    getTemplate().update("delete from " + getTableName(USER_ACL_TABLE_NAME) + " where id=?", aID);

  }

  public RSUserACL selectByID(String aID) throws Exception {
    List<RSUserACL> result = getTemplate().query("select * from " + getTableName(USER_ACL_TABLE_NAME) + " where id=?", USER_ACL_ROW_MAPPER, aID );

    // The id is expected to match at most one row; several matches are reported as an error
    // instead of picking one.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID );
    }

    if (result.isEmpty()) {
      return null;
    }

    RSUserACL acl = result.get(0);

    // Roles come from a second query on the same id; an ACL with no role rows gets an empty list.
    List<String> roleResult = getTemplate().query("select * from " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", USER_ACL_ROLE_ROW_MAPPER, aID );

    acl.setRoles(roleResult);

    return acl;
  }

  public RSUserACL selectByUser(String aUser) throws Exception {
    List<RSUserACL> result = getTemplate().query("select * from " + getTableName(USER_ACL_TABLE_NAME) + " where user_id=?", USER_ACL_ROW_MAPPER, aUser );

    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByUser': " + aUser );
    }

    if (result.isEmpty()) {
      return null;
    }

    RSUserACL acl = result.get(0);

    // The role table is keyed by ACL id, not by user, so the id of the loaded row is used here.
    List<String> roleResult = getTemplate().query("select * from " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", USER_ACL_ROLE_ROW_MAPPER, acl.getID() );

    acl.setRoles(roleResult);

    return acl;
  }

  public List<RSUserACL> selectByRole(String aRole) throws Exception {
    List<RSUserACL> acls = new ArrayList<RSUserACL>();

    // Each role row with this role yields its acl_id, and each id is loaded through selectByID. So
    // N matches cost 1 + 2N queries, and ids without an ACL row are skipped.
    List<String> ids = getTemplate().query("select * from " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_role=?", USER_ACL_ID_ROW_MAPPER, aRole );

    for (String next : ids) {
      RSUserACL acl = selectByID(next);
      if (acl != null) {
        acls.add(acl);
      }
    }

    return acls;
  }

  public void insert(RSUserACL aACL) throws Exception {
    if (aACL == null) {
      throw new Exception("illegal null-user-acl");
    }

    // Locks are turned into bytes and bound as a BLOB; role rows follow only after the ACL row
    // exists.
    getTemplate().update("insert into " + getTableName(USER_ACL_TABLE_NAME) + " (id, created, updated, generation, edition, locks, user_id) values(?,?,?,?,?,?,?)",
        aACL.getID(), aACL.getCreated(), aACL.getUpdated(), aACL.getGeneration(), aACL.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())),
        aACL.getUser());

    // A null role list inserts no role rows; each entry, duplicates included, becomes its own row.
    if (aACL.getRoles() != null) {
      for (String next : aACL.getRoles()) {
        getTemplate().update("insert into " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " (acl_id, acl_role) values(?,?)",
          aACL.getID(), next );
      }
    }
  }

  public void update(RSUserACL aACL) throws Exception {
    if (aACL == null) {
      throw new Exception("illegal null-user-acl");
    }

    // If no row has this id, nothing is updated here, yet the role rows below are still deleted
    // and rewritten.
    getTemplate().update("update " + getTableName(USER_ACL_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, user_id=? where id=?",
        aACL.getCreated(), aACL.getUpdated(), aACL.getGeneration(), aACL.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())),
        aACL.getUser(),
        aACL.getID());

    // delete old acl_roles, if there were some
    getTemplate().update("delete from " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", aACL.getID());

    // The given roles fully replace the old set; a null list leaves the ACL with no roles.
    if (aACL.getRoles() != null) {
      for (String next : aACL.getRoles()) {
        getTemplate().update("insert into " + getTableName(USER_ACL_ROLE_TABLE_NAME) + " (acl_id, acl_role) values(?,?)",
          aACL.getID(), next );
      }
    }

  }

  /**
   * The lock is taken on the main ACL table name, the same one marked lockable above.
   */
  public void getExclusiveLock() throws Exception {
    systemDAO.getExclusiveLock(getTableName(USER_ACL_TABLE_NAME));
  }

}
