/*
 * Reads and writes user records in one SQL Server table through the inherited JDBC template,
 * mapping rows to users with a shared row mapper. Single-row lookups by id or email return null
 * when nothing matches and throw when more than one row does. Searches build a parameterized where
 * clause from the query object and return only ids, leaving the caller to load full users. Writes
 * bind every column explicitly, storing locks as bytes and the status as its string form.
 */
package de.welreren.rs.auth.dao.jdbc.mssql;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.dao.jdbc.UserRowMapper;
import de.welreren.rs.auth.service.user.UserDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

//-----------------------------------------------------------------------------
/**
 * User data access for MSSQL.<br/>
 * 
 */
public class MSSQLUserDAO extends AbstractJdbcDAO
  implements UserDAO
{
  /**
   * RSUser row mapper.
   */
  private static final UserRowMapper
    USER_ROW_MAPPER = new UserRowMapper ();

  /**
   * MSSQLQuery ID result.
   */
  private static final StringRowMapper
    ID_MAPPER = new StringRowMapper ("id");

    /**
     * Table name of the users.
     */
    private static final String USER_TABLE_NAME = "rs_user";
    
  /**
   * @see de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO#validateTableStructure()
   */
  @Override
  protected void validateTableStructure () throws Exception
  {
    // Verifies the user table's columns against the listed pairs of name and type, using the
    // upper-cased schema and table names.
    validateTableStructure
    ( toUpperCase (this.getSchema ())
    , toUpperCase (USER_TABLE_NAME)
    , "ID", "CHAR"
    , "CREATED", "DATETIME"
    , "UPDATED", "DATETIME"
    , "GENERATION", "BIGINT"
    , "EDITION", "BIGINT"
    , "LOCKS", "VARBINARY|IMAGE"
    , "FIRSTNAME", "CHAR" 
    , "LASTNAME", "CHAR"
    , "PASSWORD", "CHAR"
    , "EMAIL", "CHAR"
    , "STATUS", "CHAR"
    , "BACKEND", "CHAR"
    );
  }


  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#delete(java.lang.String)
   */
  @Override
  public void delete (String aID) throws Exception
  {
    // Removes only the user row. An unknown id deletes nothing and raises no error.
    this.getTemplate ().update ("delete from " + this.getTableName (USER_TABLE_NAME) + " where id=?", new Object[] {aID});
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#selectByID(java.lang.String)
   */
  @Override
  public RSUser selectByID (String aID) throws Exception
  {
    List<RSUser>
      result = this.getTemplate ().query ("select * from " + this.getTableName (USER_TABLE_NAME) + " where id=?", USER_ROW_MAPPER, new Object[] {aID});

    // At most one row may match the id. Two or more raise an unchecked exception, and zero returns
    // null.
    if (result.size () > 1)
      throw new RuntimeException ("multiple entries for request 'selectByID': "+aID);
    
    if (result.isEmpty ())
      return null;
    
    return result.get (0);
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#selectByEmail(java.lang.String)
   */
  @Override
  public RSUser selectByEmail (String aEmail) throws Exception
  {
    List<RSUser>
      userResult = this.getTemplate ().query ("select * from " + this.getTableName (USER_TABLE_NAME) + " where email=?", USER_ROW_MAPPER, new Object[] {aEmail});

    // Email lookups follow the same rule, so two users sharing an address make this throw rather
    // than return either one.
    if (userResult.size () > 1)
      throw new RuntimeException ("multiple entries for request 'selectByEmail': "+aEmail);
    
    if (userResult.isEmpty ())
      return null;
    
    return userResult.get (0);
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#isEmpty()
   */
  @Override
  public boolean isEmpty () throws Exception
  {
    // Reads and maps every row, then reports true only when none came back.
    List<RSUser> result = this.getTemplate ().query ("select * from " + this.getTableName (USER_TABLE_NAME), USER_ROW_MAPPER, new Object[] {});
    
    return result.isEmpty ();
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#selectByQuery(de.welreren.rs.auth.api.RSUserQuery)
   */
  @Override
  public List<String> selectByQuery (RSUserQuery aQuery) throws Exception
  {
    List<String> result;
    
    // A null query yields an empty list, not all ids.
    if (aQuery == null) 
      result = new ArrayList<String> ();
    else
    {
      String
        logicOp = " and ";
      
      StringBuffer
        buffer = new StringBuffer ("");
      
      List<Object>
        params = new ArrayList<Object> ();
      
      if (aQuery.getQuery () != null)
      {
        // The search text is wrapped in % so it matches anywhere in the first name, last name or
        // email. The same pattern is bound three times, once per placeholder.
        String pattern = "%"+aQuery.getQuery ()+"%";
        buffer.append ("(firstname like ? or ");
        buffer.append ("lastname like ? or ");
        buffer.append ("email like ?)"+logicOp);
        params.add (pattern);
        params.add (pattern);
        params.add (pattern);
      }
      
      if (aQuery.getStatus () != null)
      {
        // Every clause ends with the " and " separator, so clauses can be chained without tracking
        // which one came first.
        buffer.append ("status=?"+logicOp);
        params.add (aQuery.getStatus ().toString ());
      }
      
      if (buffer.length () > 0)
      {
        buffer.insert (0, "where ");
        // The trailing separator is cut from the end. With only a status filter, "status=? and "
        // becomes "where status=?".
        buffer.delete (buffer.length () - logicOp.length (), buffer.length ());
      }
      
      // With neither a filter nor a limit the result is empty rather than every id, and a limit of
      // zero adds no TOP clause. For example, text "ann" with a status and limit 10 gives "select
      // TOP 10 id from ... where (firstname like ? or lastname like ? or email like ?) and
      // status=?". Its parameters are "%ann%" three times, then the status string.
      if (buffer.length () <= 0 && aQuery.getLimit () == 0)
        result = new ArrayList<String> ();
      else
        result = this.getTemplate ().query 
          ( "select " + (aQuery.getLimit () != 0 ? "TOP "+aQuery.getLimit () : "") + " id from " + this.getTableName (USER_TABLE_NAME) + " " + buffer.toString ()
          , ID_MAPPER
          , params.toArray ()
          );
    }
        
    return result;
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#selectAll()
   */
  @Override
  public List<String> selectAll () throws Exception
  {
    // Returns the id of every user, unfiltered and unlimited, unlike selectByQuery, which returns
    // nothing without a filter or limit.
    return this.getTemplate ().query ("select id from " + this.getTableName (USER_TABLE_NAME), new StringRowMapper (), new Object[] {});
  }
  
  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#insert(de.welreren.rs.auth.api.RSUser)
   */
  @Override
  public void insert (RSUser aUser) throws Exception
  {
    if (aUser == null) 
      throw new Exception ("illegal null-user");
    
    // Locks are converted by toByteArray and bound as VARBINARY. A null status is stored as SQL
    // NULL, otherwise as its string form, which is the form selectByQuery compares against.
    this.getTemplate ().update ("insert into " + this.getTableName (USER_TABLE_NAME) + " (id, created, updated, generation, edition, locks, firstname, lastname, password, email, status, backend) values(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]
      {
        aUser.getID (), aUser.getCreated (), aUser.getUpdated (), aUser.getGeneration (), aUser.getEdition ()
      , new SqlParameterValue (Types.VARBINARY, toByteArray (aUser.getLocks ()))
      , aUser.getFirstName (), aUser.getLastName (), aUser.getPassword (), aUser.getEmail ()
      , aUser.getStatus () == null ? null : aUser.getStatus ().toString ()
      , aUser.getBackend ()
      });
  }

  /**
   * @see de.welreren.rs.auth.service.user.UserDAO#update(de.welreren.rs.auth.api.RSUser)
   */
  @Override
  public void update (RSUser aUser) throws Exception
  {
    if (aUser == null) 
      throw new Exception ("illegal null-user");

    // Every column except id is overwritten from the given user, so fields left null on it become
    // NULL in the row. The id selects the row to change.
    this.getTemplate ().update ("update " + this.getTableName (USER_TABLE_NAME) + (" set created=?, updated=?, generation=?, edition=?, locks=?, firstname=?, lastname=?, password=?, email=?, status=?, backend=? where id=?"), new Object[]
      {
      aUser.getCreated (), aUser.getUpdated (), aUser.getGeneration (), aUser.getEdition ()
      , new SqlParameterValue (Types.VARBINARY, toByteArray (aUser.getLocks ()))
      , aUser.getFirstName (), aUser.getLastName (), aUser.getPassword (), aUser.getEmail ()
      , aUser.getStatus () == null ? null : aUser.getStatus ().toString ()
      , aUser.getBackend ()
      , aUser.getID ()
      });
  }

  /**
   * @see de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO#getExclusiveLock()
   */
  @Override
  public void getExclusiveLock () throws Exception
  {
    // The xlock and tablockx hints make SQL Server hold an exclusive lock on the whole user table
    // until the surrounding transaction ends. The rows read are discarded.
    this.getTemplate ().queryForList ("select * from " + this.getTableName (USER_TABLE_NAME) + " with (xlock, tablockx)", new Object[] {});
  }
}
