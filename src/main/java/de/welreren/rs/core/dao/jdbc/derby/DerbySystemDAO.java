/*
 * Keeps an ID block counter and a serialized RSProperties token in the rs_system table of a Derby
 * database, using Spring JDBC templates. next() reads the block size through interval(), locks the
 * counter row, and writes guid_id back advanced by that size, so callers get start values that do
 * not overlap. getExclusiveLock locks the whole table.
 */
package de.welreren.rs.core.dao.jdbc.derby;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.service.system.SystemDAO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;

public class DerbySystemDAO extends AbstractJdbcDAO implements SystemDAO {

	@Override
	protected void validateTableStructure() throws Exception {
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase("rs_system"), 
				"GUID_ID", "BIGINT",	
			    "GUID_INTERVAL", "BIGINT",	
			    "TOKEN", "BLOB"	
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
		// Each call reserves the range from value up to value plus interval: with guid_id 1000 and
		// interval 100 it returns 1000 and stores 1100 for the next caller.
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
		// Like next(), this selects for update, which locks the token row within the surrounding
		// transaction.
		return this.getTemplate().queryForObject("select token from " +getTableName("rs_system") + " for update", new RowMapper<RSProperties>() {
			@Override
			public RSProperties mapRow(ResultSet aResultSet, int aIndex) throws SQLException {
				try {
					return (RSProperties) fromByteArray(aResultSet.getBytes("token"));
				} catch (Throwable t) {
					// Any failure while deserializing, including a failed cast, is rethrown as an
					// SQLException whose second argument, the SQL state, carries the cause
					// message.
					throw new SQLException("can not read token", t.getMessage());
				}
			}
		}, new Object[0]) ;
	}

	@Override
	public void getExclusiveLock() throws Exception {
		int cnt = this.getTemplate().update("lock table " +getTableName("rs_system") + " in exclusive mode", new Object[0]);
		if ( cnt < 0 ) {
			throw new Exception("can't get exclusive lock");
		}
	}

}
