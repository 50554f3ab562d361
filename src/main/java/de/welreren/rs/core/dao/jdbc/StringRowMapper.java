/*
 * Maps each row to the trimmed string of one column, "id" unless another name is given; SQL NULL
 * maps to null, and e.g. "AB  " maps to "AB".
 */
package de.welreren.rs.core.dao.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class StringRowMapper implements RowMapper<String> {
  
  private final String name;

  public StringRowMapper() {
    this("id");
  }
  
  public StringRowMapper(String aName) {
    this.name = aName;
  }

  @Override
  public String mapRow(ResultSet aResultSet, int aRow) throws SQLException {
    return (aResultSet.getString(name) == null) ? null : aResultSet.getString(name).trim();
  }
}
