/*
 * Stores and reads protocol records of all scopes in one SQL Server table that carries a scope
 * column. The table name defaults to "rs_protocol" and can be replaced through setTable. The row
 * mapper is built without a scope, and every query is accepted, because scope is matched as an
 * ordinary filter. The overridden selectByQuery follows the base search and adds that scope
 * condition. Insert writes thirteen columns, scope included, and binds locks and properties as
 * byte arrays.
 */
package de.welreren.rs.protocol.dao.jdbc.mssql;

import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.dao.jdbc.ProtocolRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * DAO for jdbc-based shared protocol table<br>
 * Attention:<br>
 * properties and locks are castet into a byte array consisting of data of a complete map<br>
 */
public class MSSQLSharedProtocolDAO extends MSSQLProtocolDAO {
	
	/**
	 * Built once with a null scope and used by every read of this DAO.
	 */
	private ProtocolRowMapper mapper = new ProtocolRowMapper(null);
	/**
	 * Stays null until set or first read. After setTable(null), the next getTable call falls back
	 * to the default name.
	 */
	private String table;
	
	@Override
	protected String getTable() {
		if (table == null)
			table = "rs_protocol";
		
		return table;
	}
	
	protected ProtocolRowMapper getRowMapper() {
		return mapper;
	}
	
	/**
	 * Checks the same columns as the dedicated table, plus SCOPE, against the upper-cased schema
	 * and table names.
	 */
	protected void validateTableStructure() throws Exception {
		validateTableStructure(
				toUpperCase(getSchema()), toUpperCase(getTable()), 
				"ID", "CHAR", 
				"CREATED", "DATETIME", 
				"UPDATED", "DATETIME", 
				"GENERATION", "BIGINT", 
				"EDITION", "BIGINT",
				"LOCKS", "VARBINARY|IMAGE",
				"WORKSPACE", "CHAR", 
				"SCOPE", "CHAR", 
				"OBJECT", "CHAR", 
				"ACTOR", "CHAR", 
				"ACTN", "CHAR", 
				"MESSAGE", "CHAR", 
				"PROPERTIES", "VARBINARY|IMAGE");
	}
	
	/**
	 * Scope is matched by a where condition in selectByQuery, so no query is turned away here.
	 */
	protected boolean canProcessQuery(RSProtocolQuery aQuery) {
		return true;
	}
	
	@Override
	public void insert(RSProtocolRecord aRecord) throws Exception {
		if (aRecord == null)
			throw new Exception("illegal null-protocol-record");
		
		// The values array must follow the thirteen-column list, with scope eighth. Locks and
		// properties are serialized by toByteArray and bound as VARBINARY.
		getTemplate().update(
			new StringBuilder("insert into ").
					append(getTableName(getTable())).
					append(" (id, created, updated, generation, edition, locks, workspace, scope, object, actor, actn, message, properties) values(?,?,?,?,?,?,?,?,?,?,?,?,?)").toString(),
			new Object[]{
				aRecord.getID(), 
				aRecord.getCreated(), 
				aRecord.getUpdated(), 
				aRecord.getGeneration(), 
				aRecord.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aRecord.getLocks())),
				aRecord.getWorkspace(), 
				aRecord.getScope(),
				aRecord.getObject(), 
				aRecord.getActor(), 
				aRecord.getAction(), 
				aRecord.getMessage(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aRecord.getProperties()))
				}
		);
	}
	
	/**
	 * Overrides the base search only to add a scope condition. A query with a null scope returns
	 * records of all scopes that match the other filters.
	 */
	@Override
	public List<RSProtocolRecord> selectByQuery(RSProtocolQuery aQuery) throws Exception {
		if (aQuery == null 
			|| !canProcessQuery(aQuery))
			return Collections.EMPTY_LIST;
		
		// Limit 0 writes no TOP clause; any other value, for example 5, gives "select TOP 5 * from
		// ...".
		String queryInit = new StringBuilder("select ").
								append((aQuery.getLimit()==0)?"":new StringBuilder("TOP ").append(aQuery.getLimit()).toString()).
								append(" * from ").
								append(getTableName(getTable())).toString();
		StringBuffer queryBuffer = new StringBuffer();
		List<Object> queryParams = new ArrayList<Object>();
		
		if (aQuery.getWorkspace() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("workspace=?");
			queryParams.add(aQuery.getWorkspace());
		}
		
		if (aQuery.getObject() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("object=?");
			queryParams.add(aQuery.getObject());
		}
		
		// Scope sits between object and actor. With workspace "w" and scope "s", the clause is "
		// where workspace=? and scope=?" with parameters w and s.
		if (aQuery.getScope() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("scope=?");
			queryParams.add(aQuery.getScope());
		}
		
		if (aQuery.getActor() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("actor=?");
			queryParams.add(aQuery.getActor());
		}
		
		if (aQuery.getDateFrom() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("created>?");
			queryParams.add(aQuery.getDateFrom());
		}
		
		if (aQuery.getDateTo() != null) {
			queryBuffer.append((queryBuffer.length()==0)?" where ":" and ");
			queryBuffer.append("created<?");
			queryParams.add(aQuery.getDateTo());
		}
		
		// No filter and no limit return an empty list instead of the whole table. A limit alone
		// still runs a TOP query.
		if (queryBuffer.length() <=0 
			&& aQuery.getLimit() == 0)
			return Collections.EMPTY_LIST;
		
		// The prefix is inserted last because the where/and choice above relies on the buffer
		// starting empty.
		queryBuffer.insert(0, queryInit);		

		return getTemplate().query(queryBuffer.toString(), getRowMapper(), queryParams.toArray());
	}
	
	/**
	 * Replaces the name used by every statement, including a default that getTable already filled
	 * in.
	 */
	public void setTable(String aTableName) {
		this.table = aTableName;
	}

}
