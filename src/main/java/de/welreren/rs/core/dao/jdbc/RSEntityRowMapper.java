/*
 * Spring RowMapper base: the subclass creates the entity from the current row, then the shared
 * columns id, created, updated, generation, edition and locks are filled in, with locks
 * deserialized from a Java-serialized byte column.
 */
package de.welreren.rs.core.dao.jdbc;

import de.welreren.rs.core.api.RSEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public abstract class RSEntityRowMapper<T extends RSEntity> implements RowMapper<T> {

  protected abstract T createInstance(ResultSet aResultSet) throws SQLException;
  
  @SuppressWarnings("unchecked")
  public T mapRow(ResultSet aResultSet, int aRow) throws SQLException {
    T result = createInstance(aResultSet);
    
    // Trims padding from the id, e.g. from a fixed-width CHAR column; a SQL NULL id would throw a
    // NullPointerException here.
    result.setID(aResultSet.getString("id").trim());
    result.setCreated(aResultSet.getTimestamp("created"));
    result.setUpdated(aResultSet.getTimestamp("updated"));
    result.setGeneration(aResultSet.getLong("generation"));
    result.setEdition(aResultSet.getLong("edition"));
    try {
      // A null locks column yields null locks, matching toByteArray storing an empty list as null;
      // a stored object that is not a List fails the cast inside this try.
      List<String> locks = (List<String>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("locks"));
      result.setLocks(locks);
    } catch (Throwable t) {
      // Any failure, including deserialization and cast errors, is rethrown as SQLException so the
      // RowMapper contract holds.
      throw new SQLException("can not read locks", t);
    }
    
    return result;
  }
}
