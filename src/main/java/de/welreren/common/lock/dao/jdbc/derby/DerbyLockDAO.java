/*
 * Stores lock tokens in the Derby table rs_lock through Spring's JdbcTemplate. The list queries
 * return only IDs; selectByID alone loads a full token through LockRowMapper, so callers look up
 * IDs first and then fetch the tokens one by one. getExclusiveLock locks the whole table for the
 * current transaction, so it guards only the counts, inserts and deletes that follow in that same
 * transaction. The locks and properties objects are kept as serialized BLOBs.
 */
package de.welreren.common.lock.dao.jdbc.derby;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.common.lock.dao.jdbc.LockRowMapper;
import de.welreren.common.lock.service.LockDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyLockDAO extends AbstractJdbcDAO implements LockDAO
{
  public static final String
    LOCK_TABLE = "rs_lock"
    ;

  @Override
  protected void validateTableStructure()
    throws Exception
  {
    // Derby keeps unquoted names in upper case, so the schema, table and column names are checked
    // in upper case. GROUP_ is a CHAR column, so stored groups are padded with blanks.
    validateTableStructure( toUpperCase( getSchema() ), toUpperCase( LOCK_TABLE ),
      "ID", "CHAR",
      "CREATED", "TIMESTAMP",
      "UPDATED", "TIMESTAMP",
      "GENERATION", "BIGINT",
      "EDITION", "BIGINT",
      "LOCKS", "BLOB",
      "RESOURCE", "VARCHAR",
      "EXPIRES", "TIMESTAMP",
      "GROUP_", "CHAR",
      "PROPERTIES", "BLOB"
    );
  }

  @Override
  public List<String> selectAll()
    throws Exception
  {
    // Returns every ID, expired or not; an empty table gives an empty list.
    List<String>
      result = getTemplate().query( "select " +
                                      "id " +
                                    "from " +
                                      getTableName( LOCK_TABLE )
                                    , new StringRowMapper()
                                    , new Object[0]
    );

    return result;
  }

  @Override
  public List<String> selectByResource( String aResourceID )
    throws Exception
  {
    // A null resource matches no row, because a comparison with NULL is never true.
    List<String>
      result = getTemplate().query( "select " +
                                      "id " +
                                    "from " +
                                      getTableName( LOCK_TABLE ) +
                                    " where " +
                                      "resource=?"
                                    , new StringRowMapper()
                                    , aResourceID
    );

    return result;
  }

  @Override
  public List<String> selectByGroup( String aGroup )
    throws Exception
  {
    // A null group also matches nothing. A group without padding still matches the padded CHAR
    // value, because SQL pads CHAR operands with blanks before comparing them.
    List<String>
      result = getTemplate().query( "select " +
                                      "id " +
                                    "from " +
                                      getTableName( LOCK_TABLE ) +
                                    " where " +
                                      "group_=?"
                                    , new StringRowMapper()
                                    , aGroup
    );

    return result;
  }

  @Override
  public RSLockToken selectByID( String aID )
    throws Exception
  {
    // Reads the full row. An unknown ID gives null rather than an error, and only the first row is
    // used.
    List<RSLockToken>
      result = getTemplate().query( "select " +
                                      "* " +
                                    "from " +
                                      getTableName( LOCK_TABLE ) +
                                    " where " +
                                      "id=?"
                                    , new LockRowMapper()
                                    , aID
    );

    return (result.isEmpty()?null:result.get( 0 ));
  }

  @Override
  public List<String> selectExpired( Date aDate )
    throws Exception
  {
    // Returns only rows whose expiry is strictly before aDate; rows with a null expires never
    // match.
    List<String>
      result = getTemplate().query( "select " +
                                      "id " +
                                    "from " +
                                      getTableName( LOCK_TABLE ) +
                                    " where " +
                                      "expires<?"
                                    , new StringRowMapper()
                                    , aDate
    );

    return result;
  }

  @Override
  public void getExclusiveLock()
    throws Exception
  {
    // The table lock is held until the surrounding transaction ends, so other writers wait until
    // then.
    int
      cnt = getTemplate().update( "lock table " +
                                    getTableName( LOCK_TABLE ) +
                                  " in exclusive mode"
                                  , new Object[0]
    );

    if( cnt < 0 )
      throw new Exception( "can't get exclusive lock" );
  }

  @Override
  public void updateExpires( String aID, Date aDate )
    throws Exception
  {
    // An unknown ID updates no row and raises no error.
    getTemplate().update( "update " +
                            getTableName( LOCK_TABLE ) +
                          " set " +
                            "expires = ? " +
                          "where " +
                            "id=?"
                          , aDate
                          , aID
    );
  }

  @Override
  public int count( String aResourceID )
    throws Exception
  {
    // Counts every row for the resource, including expired ones; to count only live tokens,
    // expired ones must be released first.
    return getTemplate().queryForInt( "select " +
                                        "count(*) " +
                                      "from " +
                                        getTableName( LOCK_TABLE ) +
                                      " where " +
                                        "resource=?"
                                      , aResourceID
    );
  }

  @Override
  public void delete( String aID )
    throws Exception
  {
    // Deleting an unknown ID removes nothing and does not fail.
    getTemplate().update( "delete from " +
                            getTableName( LOCK_TABLE ) +
                          " where " +
                            "id=?"
                          , aID
    );
  }

  @Override
  public void insert( RSLockToken aToken )
    throws Exception
  {
    if( aToken == null )
      throw new Exception( "illegal null-token" );

    // The ten values follow the column list in order. locks and properties are serialized and
    // bound as BLOB. properties is never null here, because RSLockToken.getProperties creates an
    // empty set when none exists.
    getTemplate().update( "insert into " +
                            getTableName( LOCK_TABLE ) +
                          " (" +
                            "id,created,updated,generation,edition,locks,expires,resource,group_,properties" +
                          ") " +
                          "values(" +
                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                          ")"

                          , aToken.getID(), aToken.getCreated(), aToken.getUpdated(), aToken.getGeneration(), aToken.getEdition()
                          , new SqlParameterValue( Types.BLOB, toByteArray( aToken.getLocks() ) ), aToken.getExpires(), aToken.getResourceID(), aToken.getGroup()
                          , new SqlParameterValue( Types.BLOB, toByteArray( aToken.getProperties() ) )
    );
  }
}
