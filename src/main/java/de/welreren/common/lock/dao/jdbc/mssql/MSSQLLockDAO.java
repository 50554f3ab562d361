/*
 * Stores lock tokens in one SQL Server table and answers the lock service's queries: ID lists by
 * resource, group or expiry, a full token by ID, row counts, inserts, expiry updates and deletes.
 * Each statement is built around the schema-qualified table name and bound with positional
 * parameters through the inherited template. getExclusiveLock takes a table-wide lock so that a
 * caller can count rows and then insert without another transaction changing the table in between.
 */
package de.welreren.common.lock.dao.jdbc.mssql;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.common.lock.dao.jdbc.LockRowMapper;
import de.welreren.common.lock.service.LockDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLLockDAO extends AbstractJdbcDAO
	implements LockDAO
{
	public final static String LOCK_TABLE="rs_lock";
	
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Schema and table name are upper-cased, then the expected columns follow as name and type
		// pairs.
		validateTableStructure
		(
			toUpperCase(getSchema()),
			toUpperCase(LOCK_TABLE),
			"ID","CHAR",
			"CREATED","DATETIME",
			"UPDATED","DATETIME",
			"GENERATION","BIGINT",
			"EDITION","BIGINT",
			"LOCKS","VARBINARY|IMAGE",
			"RESOURCE","VARCHAR",
			"EXPIRES","DATETIME",
			"GROUP_", "CHAR",
			"PROPERTIES","VARBINARY|IMAGE"
		);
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
		// An unknown ID gives an empty list and so null; otherwise the first mapped row is
		// returned.
		return result.isEmpty()?null:result.get(0);
	}
	
	@Override
	public List<String> selectExpired(Date aDate) throws Exception
	{
		// The comparison is strict, so a lock whose expiry equals aDate exactly is not yet
		// returned.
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
		// The rows read are discarded. The TABLOCKX and XLOCK hints make SQL Server take an
		// exclusive table lock and hold it until the surrounding transaction ends, blocking other
		// readers and writers of the table until then.
		getTemplate().queryForList
		(
			new StringBuilder()
				.append("select * from ").append(getTableName(LOCK_TABLE))
				.append(" with (xlock, tablockx)")
				.toString()
		);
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
		// A null token fails here, before any SQL is sent.
		if (aToken==null) throw new Exception("illegal null-token");
		// The column list, the ten placeholders and the arguments below must stay in the same
		// order. Locks and properties are serialized by toByteArray and bound with an explicit
		// VARBINARY type rather than left to the driver to infer.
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
			new SqlParameterValue(Types.VARBINARY,this.toByteArray(aToken.getLocks())),
			aToken.getExpires(),aToken.getResourceID(),aToken.getGroup(),
			new SqlParameterValue(Types.VARBINARY,this.toByteArray(aToken.getProperties()))
		);
	}
}
