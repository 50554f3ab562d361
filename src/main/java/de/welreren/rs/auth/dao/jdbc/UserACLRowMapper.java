/*
 * Maps a JDBC row to an RSUserACL by taking the base mapRow result and adding the user_id column
 * to it.
 */
package de.welreren.rs.auth.dao.jdbc;

import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserACLRowMapper extends RSEntityRowMapper<RSUserACL>
{

  @Override
  protected RSUserACL createInstance(ResultSet aResultSet) throws SQLException
  {
    return new RSUserACL();
  }

  @Override
  public RSUserACL mapRow(ResultSet aResultSet, int aRow) throws SQLException
  {
    RSUserACL entry = super.mapRow(aResultSet, aRow);
    // A null column stays null; other values are trimmed, e.g. "u1  " becomes "u1".
    String user = aResultSet.getString("user_id") == null ? null : aResultSet.getString("user_id").trim();
    entry.setUser(user);
    return entry;
  }
  
}
