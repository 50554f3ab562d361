/*
 * Maps a JDBC row to an RSUser by taking the base mapRow result and adding the name, password,
 * email, backend and status columns.
 */
package de.welreren.rs.auth.dao.jdbc;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserRowMapper extends RSEntityRowMapper<RSUser>
{

  @Override
  protected RSUser createInstance(ResultSet aResultSet) throws SQLException
  {
    return new RSUser();
  }

  @Override
  public RSUser mapRow(ResultSet aResultSet, int aRow) throws SQLException
  {
    RSUser entry = super.mapRow(aResultSet, aRow);
    // Each text column keeps null as null and otherwise drops surrounding whitespace, so "abc   "
    // is stored as "abc".
    String firstName = aResultSet.getString("firstname") == null ? null : aResultSet.getString("firstname").trim();
    String lastName = aResultSet.getString("lastname") == null ? null : aResultSet.getString("lastname").trim();
    String password = aResultSet.getString("password") == null ? null : aResultSet.getString("password").trim();
    String email = aResultSet.getString("email") == null ? null : aResultSet.getString("email").trim();
    String backend = aResultSet.getString("backend") == null ? null : aResultSet.getString("backend").trim();
    entry.setFirstName(firstName);
    entry.setLastName(lastName);
    entry.setPassword(password);
    entry.setEmail(email);
    entry.setBackend(backend);
    // The trimmed status text must exactly equal the name of an RSUserStatus constant. Otherwise
    // valueOf throws IllegalArgumentException and the row fails to map. A null column leaves the
    // status null.
    RSUserStatus status = aResultSet.getString("status") == null ? null : RSUserStatus.valueOf(aResultSet.getString("status").trim());
    entry.setStatus(status);
    return entry;
  }
  
}
