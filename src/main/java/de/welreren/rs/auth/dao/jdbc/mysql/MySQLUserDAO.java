/*
 * Stores users as single rows of one MySQL table, mapping rows to RSUser through the row mapper
 * and back through positional insert and update statements. Lookups by id or email return one user
 * or null and treat several matches as an error. selectByQuery builds a filtered id search from
 * optional text, status and limit values, binding the text and status as parameters. Exclusive
 * locking and the lockable check work on this one table through systemDAO.
 */
package de.welreren.rs.auth.dao.jdbc.mysql;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.dao.jdbc.UserRowMapper;
import de.welreren.rs.auth.service.user.UserDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLUserDAO extends MySQLLockableDAO implements UserDAO {

  private static final UserRowMapper USER_ROW_MAPPER = new UserRowMapper();
  private static final StringRowMapper ID_MAPPER = new StringRowMapper("id");
  private static final String USER_TABLE_NAME = "rs_user";

  /**
   * Checks the expected column name and type pairs in the schema, then makes the user table
   * lockable for getExclusiveLock.
   */
  protected void validateTableStructure() throws Exception {
    validateTableStructure(toUpperCase(getSchema()),
        toUpperCase(USER_TABLE_NAME),
        "ID", "CHAR",
        "CREATED", "TIMESTAMP",
        "UPDATED", "TIMESTAMP",
        "GENERATION", "BIGINT",
        "EDITION", "BIGINT",
        "LOCKS", "LONGBLOB",
        "FIRSTNAME", "CHAR",
        "LASTNAME", "CHAR",
        "PASSWORD", "CHAR",
        "EMAIL", "CHAR",
        "STATUS","CHAR",
        "BACKEND", "CHAR");

    systemDAO.ensureTableLockable(getTableName(USER_TABLE_NAME));
  }

  public void delete(final String aID) throws Exception {
    getTemplate().update("delete from " + getTableName(USER_TABLE_NAME) + " where id=?", aID);
  }

  public RSUser selectByID(String aID) throws Exception {
    List<RSUser> result = getTemplate().query("select * from " + getTableName(USER_TABLE_NAME) + " where id=?", USER_ROW_MAPPER, aID );

    // Ids must be unique; more than one row is reported as an error rather than returning one of
    // them.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID );
    }

    if (result.isEmpty()) {
      return null;
    }

    return result.get(0);
  }

  public RSUser selectByEmail(String aEmail) throws Exception {
    List<RSUser> userResult = getTemplate().query("select * from " + getTableName(USER_TABLE_NAME) + " where email=?", USER_ROW_MAPPER, aEmail);

    // Email is treated as unique in the same way: two rows with the same address make this lookup
    // fail.
    if (userResult.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByEmail': " + aEmail);
    }

    if (userResult.isEmpty()) {
      return null;
    }

    return userResult.get(0);
  }

  public boolean isEmpty() throws Exception {
    // Every row is read and mapped just to learn whether any exist.
    return getTemplate().query("select * from " + getTableName(USER_TABLE_NAME), USER_ROW_MAPPER).isEmpty();
  }

  /**
   * Trace: text "ann", no status, limit 10 gives "where (firstname like ? or lastname like ? or
   * email like ?) limit 10" with "%ann%" bound three times. A null query returns an empty list.
   */
  public List<String> selectByQuery(RSUserQuery aQuery) throws Exception {
    if (aQuery == null) {
      return new ArrayList<String>();
    }

    String logicOp = " and ";
    StringBuffer buffer = new StringBuffer("");
    // bound values for the placeholders in the where clause
    List<Object> params = new ArrayList<Object>();

    if (aQuery.getQuery() != null) {
      String pattern = "%" + aQuery.getQuery() + "%";
      buffer.append("(firstname like ? or ");
      buffer.append("lastname like ? or ");
      // Each condition ends with the joining " and " so conditions can be chained; the last one is
      // cut off below.
      buffer.append("email like ?)" + logicOp);
      params.add(pattern);
      params.add(pattern);
      params.add(pattern);
    }

    if (aQuery.getStatus() != null) {
      buffer.append("status=?" + logicOp);
      params.add(aQuery.getStatus().toString());
    }

    // Only when some condition was added is "where " put in front and the final " and " removed
    // (its length is subtracted from the end).
    if (buffer.length() > 0) {
      buffer.insert(0, "where ");
      buffer.delete(buffer.length()-logicOp.length(), buffer.length());
    }

    // A limit of 0 means no limit; the value is written into the SQL text, not bound.
    if (aQuery.getLimit() != 0) {
      buffer.append(" limit " + aQuery.getLimit());
    }

    List<String> result;

    // With no condition and no limit the result is empty, not every id; with only a limit, the
    // first ids of the table are returned.
    if (buffer.length() > 0) {
      result = getTemplate().query("select id from " + getTableName(USER_TABLE_NAME) + " " + buffer.toString(), ID_MAPPER, params.toArray());
    } else {
      result = new ArrayList<String>();
    }

    return result;
  }

  public List<String> selectAll() throws Exception {
    // Returns the ids of all rows, in no guaranteed order since there is no order by.
    return getTemplate().query("select id from " + getTableName(USER_TABLE_NAME), new StringRowMapper());
  }

  public void insert(RSUser aUser) throws Exception {
    if (aUser == null) {
      throw new Exception("illegal null-user");
    }

    // Status is stored as its text form, or null when unset; locks are bound as a BLOB of bytes.
    getTemplate().update("insert into " + getTableName(USER_TABLE_NAME) + " (id, created, updated, generation, edition, locks, firstname, lastname, password, email, status, backend) values(?,?,?,?,?,?,?,?,?,?,?,?)",
        aUser.getID(), aUser.getCreated(), aUser.getUpdated(), aUser.getGeneration(), aUser.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aUser.getLocks())),
        aUser.getFirstName(),
        aUser.getLastName(),
        aUser.getPassword(),
        aUser.getEmail(),
        aUser.getStatus() == null ? null : aUser.getStatus().toString(),
        aUser.getBackend());
  }

  public void update(RSUser aUser) throws Exception {
    if (aUser == null) {
      throw new Exception("illegal null-user");
    }

    // The id is bound last to match the where clause; an unknown id updates nothing and raises no
    // error.
    getTemplate().update("update " + getTableName(USER_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, firstname=?, lastname=?, password=?, email=?, status=?, backend=? where id=?",
        aUser.getCreated(), aUser.getUpdated(), aUser.getGeneration(), aUser.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aUser.getLocks())),
        aUser.getFirstName(),
        aUser.getLastName(),
        aUser.getPassword(),
        aUser.getEmail(),
        aUser.getStatus() == null ? null : aUser.getStatus().toString(),
        aUser.getBackend(),
        aUser.getID());
  }

  public void getExclusiveLock() throws Exception {
    systemDAO.getExclusiveLock(getTableName(USER_TABLE_NAME));
  }

}
