/*
 * Stores user ACLs in two SQL Server tables through the inherited JDBC template. The ACL table
 * holds one row per ACL, and the role table holds one row per role, linked by the ACL id. Reads
 * load the ACL row first and then attach its roles from a second query. Writes handle the ACL row
 * first and then insert or rewrite its role rows. Lookups by role collect ACL ids from the role
 * table and reuse the lookup by id for each one.
 */
package de.welreren.rs.auth.dao.jdbc.mssql;

import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.dao.jdbc.UserACLRowMapper;
import de.welreren.rs.auth.service.user.UserACLDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

//-----------------------------------------------------------------------------
/**
 * UserACL data access for MSSQL.<br/>
 * 
 */
public class MSSQLUserACLDAO extends AbstractJdbcDAO
  implements UserACLDAO
{
  /**
   * RSUserACL row mapper.
   */
  private static final UserACLRowMapper
    USER_ACL_ROW_MAPPER = new UserACLRowMapper ();

  /**
   * RSUserACL role row mapper.
   */
  private static final StringRowMapper
    USER_ACL_ROLE_ROW_MAPPER = new StringRowMapper ("acl_role");

  /**
   * RSUserACL id row mapper.
   */
  private static final StringRowMapper
    USER_ACL_ID_ROW_MAPPER = new StringRowMapper ("acl_id");
  
  /**
   * Table name of the user ACLs.
   */
  private static final String USER_ACL_TABLE_NAME = "rs_user_acl";
  
  /**
   * Table name of the user ACL roles.
   */
  private static final String USER_ACL_ROLE_TABLE_NAME = "rs_user_acl_role";

  /**
   * @see de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO#validateTableStructure()
   */
  @Override
  protected void validateTableStructure () throws Exception
  {
    // Checks both tables against the listed pairs of column name and type, using the upper-cased
    // schema and table names.
    validateTableStructure
      ( toUpperCase (this.getSchema ())
      , toUpperCase (USER_ACL_TABLE_NAME)
      , "ID", "CHAR"
      , "CREATED", "DATETIME"
      , "UPDATED", "DATETIME"
      , "GENERATION", "BIGINT"
      , "EDITION", "BIGINT"
      , "LOCKS", "VARBINARY|IMAGE"
      , "USER_ID", "CHAR"
      );

    validateTableStructure
      ( toUpperCase (this.getSchema ())
      , toUpperCase (USER_ACL_ROLE_TABLE_NAME)
      , "ACL_ID", "CHAR"
      , "ACL_ROLE", "CHAR"
      );
  }


  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#delete(java.lang.String)
   */
  @Override
  public void delete (String aID) throws Exception
  {
    // Role rows are removed before the ACL row, so no role row is left referring to a missing ACL
    // between the two statements. An unknown id deletes nothing in either table.
    this.getTemplate ().update ("delete from " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", new Object[] {aID});
    this.getTemplate ().update ("delete from " + this.getTableName (USER_ACL_TABLE_NAME) + " where id=?", new Object[] {aID});
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#selectByID(java.lang.String)
   */
  @Override
  public RSUserACL selectByID (String aID) throws Exception
  {
    List<RSUserACL>
      result = this.getTemplate ().query ("select * from " + this.getTableName (USER_ACL_TABLE_NAME) + " where id=?", USER_ACL_ROW_MAPPER, new Object[] {aID});

    // The id may match at most one row. More than one raises an unchecked exception instead of
    // picking one, and no match returns null without querying roles.
    if (result.size () > 1)
      throw new RuntimeException ("multiple entries for request 'selectByID': "+aID);
    
    if (result.isEmpty ())
      return null;
    
    RSUserACL acl = result.get (0);
    // Roles come from a second query keyed by the same id and are attached to the loaded ACL with
    // setRoles.
    List<String>
      roleResult = this.getTemplate ().query ("select * from " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", USER_ACL_ROLE_ROW_MAPPER, new Object[] {aID});
    
    acl.setRoles (roleResult);
    
    return acl;
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#selectByUser(java.lang.String)
   */
  @Override
  public RSUserACL selectByUser (String aUser) throws Exception
  {
    List<RSUserACL>
      result = this.getTemplate ().query ("select * from " + this.getTableName (USER_ACL_TABLE_NAME) + " where user_id=?", USER_ACL_ROW_MAPPER, new Object[] {aUser});

    if (result.size () > 1)
      throw new RuntimeException ("multiple entries for request 'selectByUser': "+aUser);
    
    if (result.isEmpty ())
      return null;
    
    RSUserACL acl = result.get (0);
    // The role lookup must use the id from the loaded row, not the argument, because the argument
    // is a user id. For example, user "u1" owning ACL "a7" reads the role rows where acl_id is
    // "a7".
    List<String>
      roleResult = this.getTemplate ().query ("select * from " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " where acl_id=?", USER_ACL_ROLE_ROW_MAPPER, new Object[] {acl.getID ()});
    
    acl.setRoles (roleResult);
    
    return acl;
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#selectByRole(java.lang.String)
   */
  @Override
  public List<RSUserACL> selectByRole (String aRole) throws Exception
  {
    List<RSUserACL> acls = new ArrayList<RSUserACL> ();
    
    // Collects the ids of the ACLs that hold the role. Each one is then loaded with its full role
    // list by selectByID, which costs two more queries per id.
    List<String>
      ids = this.getTemplate ().query ("select * from " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " where acl_role=?", USER_ACL_ID_ROW_MAPPER, new Object[] {aRole});

    for (String next : ids)
    {
      RSUserACL acl = this.selectByID (next);
      // An id whose ACL row is gone yields null and is skipped. An ACL listed twice for the same
      // role in the role table is added twice.
      if (acl != null)
        acls.add (acl);
    }
    
    return acls;
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#insert(de.welreren.rs.auth.api.RSUserACL)
   */
  @Override
  public void insert (RSUserACL aACL) throws Exception
  {
    if (aACL == null)
      throw new Exception ("illegal null-user-acl");
    
    // Locks are turned into bytes by toByteArray and bound as a BLOB parameter. The ACL row is
    // written before any of its roles.
    this.getTemplate ().update ("insert into " + this.getTableName (USER_ACL_TABLE_NAME) + " (id, created, updated, generation, edition, locks, user_id) values(?,?,?,?,?,?,?)", new Object[]
      {aACL.getID (), aACL.getCreated (), aACL.getUpdated (), aACL.getGeneration (), aACL.getEdition (), new SqlParameterValue (Types.BLOB, toByteArray (aACL.getLocks ())), aACL.getUser ()});
    
    // A null role list writes only the ACL row. Otherwise one role row is inserted per entry,
    // duplicates included.
    if (aACL.getRoles () != null)
      for (String next : aACL.getRoles ())
        this.getTemplate ().update ("insert into " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " (acl_id, acl_role) values(?,?)", new Object[] {aACL.getID (), next});    
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserACLDAO#update(de.welreren.rs.auth.api.RSUserACL)
   */
  @Override
  public void update (RSUserACL aACL) throws Exception
  {
    if (aACL == null) 
      throw new Exception ("illegal null-user-acl");

    this.getTemplate ().update ("update " + this.getTableName (USER_ACL_TABLE_NAME) + (" set created=?, updated=?, generation=?, edition=?, locks=?, user_id=? where id=?"), new Object[]
      {aACL.getCreated (), aACL.getUpdated (), aACL.getGeneration (), aACL.getEdition (), new SqlParameterValue (Types.BLOB, toByteArray (aACL.getLocks ())), aACL.getUser (), aACL.getID ()});
    
    // Roles are replaced wholesale: every role row for the id is deleted and the current list is
    // reinserted. A null or empty list therefore leaves the ACL with no roles.
    this.getTemplate ().update ("delete from " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + (" where acl_id=?"), new Object[] {aACL.getID ()});

    if (aACL.getRoles () != null)
    {
      for (String next : aACL.getRoles ())
        this.getTemplate ().update ("insert into " + this.getTableName (USER_ACL_ROLE_TABLE_NAME) + " (acl_id, acl_role) values(?,?)", new Object[] {aACL.getID (), next});
    }
  }

  /**
   * @see de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO#getExclusiveLock()
   */
  @Override
  public void getExclusiveLock () throws Exception
  {
    // The xlock and tablockx hints make SQL Server take an exclusive lock on the whole ACL table,
    // held until the surrounding transaction ends. The rows read are discarded.
    this.getTemplate ().queryForList ("select * from " + this.getTableName (USER_ACL_TABLE_NAME) + " with (xlock, tablockx)", new Object[] {});
  }
}
