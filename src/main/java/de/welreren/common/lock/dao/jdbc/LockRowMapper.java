/*
 * Turns one row of the lock table into an RSLockToken. The base mapper fills the inherited fields
 * on the instance from createInstance; then the lock columns are copied and the serialized
 * properties are restored.
 */
package de.welreren.common.lock.dao.jdbc;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LockRowMapper extends RSEntityRowMapper<RSLockToken>
{
  @Override
  protected RSLockToken createInstance( ResultSet aResultSet )
    throws SQLException
  {
    return new RSLockToken();
  }

  @Override
  public RSLockToken mapRow( ResultSet aResultSet, int aRow )
    throws SQLException
  {
    RSLockToken
      entry = super.mapRow( aResultSet, aRow );

    // Text values are trimmed because CHAR columns such as group_ come back padded with blanks to
    // their width; null stays null.
    String
      resourceID = aResultSet.getString( "resource" ) == null?null:aResultSet.getString( "resource" ).trim();
    entry.setResourceID( resourceID );

    entry.setExpires( aResultSet.getTimestamp( "expires" ) );

    String
      group = aResultSet.getString( "group_" ) == null?null:aResultSet.getString( "group_" ).trim();
    entry.setGroup( group );

    try
    {
      // Any failure while turning the bytes back into RSProperties, including a wrong type, is
      // rethrown as SQLException, so the whole row fails to map.
      RSProperties
        properties = (RSProperties)AbstractJdbcDAO.fromByteArray( aResultSet.getBytes( "properties" ) );
      entry.setProperties( properties );
    }
    catch( Throwable t )
    {
      throw new SQLException( "can not read properties", t );
    }

    return entry;
  }
}
