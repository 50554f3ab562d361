/*
 * Keeps the MySQL ID block counter and a serialized RSProperties token in rs_system, and keeps
 * named locks as rows of rs_system_lock. ensureTableLockable creates the row for a name, and
 * getExclusiveLock selects that row for update, so ensureTableLockable must run first for a lock
 * to be taken. next() advances guid_id by the interval under a row lock.
 */
package de.welreren.rs.core.dao.jdbc.mysql;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.service.system.LockableSystemDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLSystemDAO extends MySQLAbstractDAO implements LockableSystemDAO {

	@Override
	protected void validateTableStructure() throws Exception {
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase("rs_system"), 
				"GUID_ID", "BIGINT",	
			    "GUID_INTERVAL", "BIGINT",
			    "TOKEN", "BLOB"	
			);
		// The lock table only needs a NAME column of type CHAR, holding one row per lockable name.
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase("rs_system_lock"), 
				"NAME", "CHAR"	
			);
	}

	@Override
	public long interval() throws Exception {
		return this.getTemplate().queryForLong("select guid_interval from " +getTableName("rs_system"), new Object[0]);
	}
	
	@Override
	public long next() throws Exception {
		long interval = interval();
		// lock entry
		long value = this.getTemplate().queryForLong("select guid_id from " +getTableName("rs_system") + " for update", new Object[0]);
		// With guid_id 500 and interval 50, this call returns 500 and leaves 550, so consecutive
		// calls hand out 500, 550 and 600.
		long updatedValue = value + interval;
		this.getTemplate().update("update " +getTableName("rs_system")+" set guid_id=?", updatedValue);
		return value;
	}

	@Override
	public void updateToken(RSProperties aSystemToken) throws Exception {
		this.getTemplate().update("update " +getTableName("rs_system")+" set token=?", new Object[]{new SqlParameterValue(java.sql.Types.BLOB, toByteArray(aSystemToken)) });
	}

	@Override
	public RSProperties getToken() throws Exception {
		return this.getTemplate().queryForObject("select token from " +getTableName("rs_system") + " for update", new RowMapper<RSProperties>() {
			@Override
			public RSProperties mapRow(ResultSet aResultSet, int aIndex) throws SQLException {
				try {
					return (RSProperties) fromByteArray(aResultSet.getBytes("token"));
				} catch (Throwable t) {
					throw new SQLException("can not read token", t.getMessage());
				}
			}
		}, new Object[0]) ;
	}

	@Override
	public void ensureTableLockable(String aTableName) throws Exception {
		// A name may have at most one row: two or more raise an error, none inserts one, and
		// exactly one leaves the table as it is.
		List<String> names = this.getTemplate().query("select name from " +getTableName("rs_system_lock") + " where name=?", new StringRowMapper("name"), aTableName);
		if ( names.size() > 1 ) {
			throw new RuntimeException("multiple entries for names in "+getTableName("rs_system_lock"));
		}
		if ( names.isEmpty() ) {
			this.getTemplate().update("insert into " +getTableName("rs_system_lock") + " (name) values (?)", aTableName);
		}
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// The system lock reuses the name table, so rs_system's qualified table name must first be
		// registered through ensureTableLockable.
		getExclusiveLock(getTableName("rs_system"));
	}

	@Override
	public void getExclusiveLock(String aTableName) throws Exception {
		// If no row exists for the name, the select matches nothing and takes no lock.
		this.getTemplate().query("select name from " +getTableName("rs_system_lock") + " where name=? for update", new StringRowMapper("name"), aTableName);
	}

}
