/*
 * Keeps the ID block counter and a serialized RSProperties token in the rs_system table on SQL
 * Server, using Spring JDBC. next() reads the interval, reads guid_id under row and update locks,
 * and writes it back advanced by one interval. getToken reads under the same hints, and
 * getExclusiveLock takes an exclusive lock on the whole table.
 */
package de.welreren.rs.core.dao.jdbc.mssql;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.service.system.SystemDAO;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLSystemDAO extends AbstractJdbcDAO implements SystemDAO {

	@Override
	protected void validateTableStructure() throws Exception {
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase("rs_system"), 
				"GUID_ID", "BIGINT",	
			    "GUID_INTERVAL", "BIGINT",
			    "TOKEN", "VARBINARY|IMAGE"
			);
	}

	@Override
	public long interval() throws Exception {
		return this.getTemplate().queryForLong("select guid_interval from " +getTableName("rs_system"), new Object[0]);
	}

	@Override
	public long next() throws Exception {
		long interval = interval();
		// Within a transaction, updlock makes a second caller's read wait until this transaction
		// ends, so two callers do not read the same guid_id and hand out the same block.
		long value = this.getTemplate().queryForLong("select guid_id from " +getTableName("rs_system") + " with (rowlock, updlock)", new Object[0]);
		long updatedValue = value + interval;
		this.getTemplate().update("update " +getTableName("rs_system")+" set guid_id=?", updatedValue);
		return value;
	}

	@Override
	public void updateToken(RSProperties aSystemToken) throws Exception {
		this.getTemplate().update("update " +getTableName("rs_system")+" set token=?", new Object[]{new SqlParameterValue(java.sql.Types.VARBINARY, toByteArray(aSystemToken)) });
	}

	@Override
	public RSProperties getToken() throws Exception {
		return this.getTemplate().queryForObject("select token from " +getTableName("rs_system") + "  with (rowlock, updlock)", new RowMapper<RSProperties>() {
			@Override
			public RSProperties mapRow(ResultSet aResultSet, int aIndex) throws SQLException {
				try {
					return (RSProperties) fromByteArray(aResultSet.getBytes("token"));
				} catch (Throwable t) {
					throw new SQLException("can not read token", t.getMessage());
				}
			}
		}, new Object[0] ) ;
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// The rows read are discarded; the query only serves to take an exclusive table lock for
		// the rest of the transaction.
		this.getTemplate().queryForList("select * from " +getTableName("rs_system") + " with (xlock, tablockx)", new Object[0]);
	}

}
