/*
 * Keeps lock tokens in a MySQL table with the same columns and queries as the SQL Server variant,
 * except for three points. Dates are TIMESTAMP columns. The serialized locks and properties are
 * LONGBLOB columns and are bound as BLOB. Table-level exclusive locking is handed to the inherited
 * systemDAO rather than done with query hints.
 */
package de.welreren.common.lock.dao.jdbc.mysql;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.common.lock.dao.jdbc.LockRowMapper;
import de.welreren.common.lock.service.LockDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLLockDAO extends MySQLLockableDAO
	implements LockDAO
{
	public final static String LOCK_TABLE="rs_lock";
	
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Both the column type names and the lockable registration below must match MySQL; the
		// check runs first so that registration only happens for a table that passed it.
		validateTableStructure
		(
			toUpperCase(getSchema()),
			toUpperCase(LOCK_TABLE),
			"ID","CHAR",
			"CREATED","TIMESTAMP",
			"UPDATED","TIMESTAMP",
			"GENERATION","BIGINT",
			"EDITION","BIGINT",
			"LOCKS","LONGBLOB",
			"RESOURCE","VARCHAR",
			"EXPIRES","TIMESTAMP",
			"GROUP_", "CHAR",
			"PROPERTIES","LONGBLOB"
		);
		// Registers the table with systemDAO so that its later getExclusiveLock call can lock this
		// table.
		systemDAO.ensureTableLockable(getTableName(LOCK_TABLE));
	}
	
	@Override
	public List<String> selectAll() throws Exception
	{
		return getTemplate().query
		(
			new StringBuilder()
				.append("select id from ").append(getTableName(LOCK_TABLE))
				.toString(),
			new StringRowMapper()
		);
	}
	
	@Override
	public List<String> selectByResource(String aResourceID) throws Exception
	{
		return getTemplate().query
		(
			new StringBuilder()
				.append("select id from ").append(getTableName(LOCK_TABLE)).append(" where resource=?")
				.toString(),
			new StringRowMapper(),
			aResourceID
		);
	}
	
	@Override
	public List<String> selectByGroup(String aGroup) throws Exception
	{
		return getTemplate().query
		(
			new StringBuilder()
				.append("select id from ").append(getTableName(LOCK_TABLE)).append(" where group_=?")
				.toString(),
			new StringRowMapper(),
			aGroup
		);
	}
	
	@Override
	public RSLockToken selectByID(String aID) throws Exception
	{
		List<RSLockToken> result=getTemplate().query
		(
			new StringBuilder()
				.append("select * from ").append(getTableName(LOCK_TABLE)).append(" where id=?")
				.toString(),
			new LockRowMapper(),
			aID
		);
		// Yields null for an unknown ID and the first mapped row otherwise.
		return result.isEmpty()?null:result.get(0);
	}
	
	@Override
	public List<String> selectExpired(Date aDate) throws Exception
	{
		// A lock expiring exactly at aDate is not yet selected, because the comparison is strict.
		return getTemplate().query
		(
			new StringBuilder()
				.append("select id from ").append(getTableName(LOCK_TABLE))
				.append(" where expires<?")
				.toString(),
			new StringRowMapper(),
			aDate
		);
	}
	
	@Override
	public void getExclusiveLock() throws Exception
	{
		// Unlike the SQL Server variant, the locking statement lives in systemDAO and works on the
		// schema-qualified table name.
		systemDAO.getExclusiveLock(getTableName(LOCK_TABLE));
	}
	
	@Override
	public void updateExpires(String aID,Date aDate) throws Exception
	{
		getTemplate().update
		(
			new StringBuilder()
				.append("update ").append(getTableName(LOCK_TABLE))
				.append(" set expires = ? where id=?")
				.toString(),
			aDate,aID
		);
	}

	@Override
	public int count(String aResourceID) throws Exception
	{
		return getTemplate().queryForInt
		(
			new StringBuilder()
				.append("select count(*) from ").append(getTableName(LOCK_TABLE))
				.append(" where resource=?").toString(),
			aResourceID
		);
	}
	
	@Override
	public void delete(String aID) throws Exception
	{
		getTemplate().update
		(
			new StringBuilder()
				.append("delete from ").append(getTableName(LOCK_TABLE)).append(" where id=?")
				.toString(),
			aID
		);
	}

	@Override
	public void insert(RSLockToken aToken) throws Exception
	{
		// Rejects a null token before any SQL is issued.
		if (aToken==null) throw new Exception("illegal null-token");
		// The placeholders must follow the column order. Locks and properties go in as byte arrays
		// typed BLOB to match the LONGBLOB columns.
		getTemplate().update
		(
			new StringBuilder()
				.append
				(
					"insert into ")
						.append(getTableName(LOCK_TABLE))
						.append
						(
							" (id,created,updated,generation,edition,locks,expires,resource,group_,properties)" +
							" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
						)
				.toString(), 
			aToken.getID(),aToken.getCreated(),aToken.getUpdated(),
			aToken.getGeneration(),aToken.getEdition(),
			new SqlParameterValue(Types.BLOB,this.toByteArray(aToken.getLocks())),
			aToken.getExpires(),aToken.getResourceID(),aToken.getGroup(),
			new SqlParameterValue(Types.BLOB,this.toByteArray(aToken.getProperties()))
		);
	}
}
