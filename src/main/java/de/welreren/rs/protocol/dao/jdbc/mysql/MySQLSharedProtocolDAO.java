/*
 * Stores and reads protocol records of all scopes in one MySQL table with a scope column. The
 * table name defaults to "rs_protocol" unless setTable gives another, and the row mapper has no
 * scope. Every query is accepted, and the overridden selectByQuery adds scope as one more filter.
 * A non-zero limit is written as a trailing FETCH FIRST clause rather than the LIMIT used by the
 * base class.
 */
package de.welreren.rs.protocol.dao.jdbc.mysql;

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
public class MySQLSharedProtocolDAO extends MySQLProtocolDAO {
	
	/**
	 * Built once with a null scope and used by every read of this DAO.
	 */
	private ProtocolRowMapper mapper = new ProtocolRowMapper(null);
	/**
	 * Stays null until set or first read; after setTable(null), getTable falls back to the default
	 * name.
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
	 * Checks the dedicated-table columns plus SCOPE, with TIMESTAMP dates and LONGBLOB byte
	 * columns.
	 */
	protected void validateTableStructure() throws Exception {
		validateTableStructure(
				toUpperCase(getSchema()), toUpperCase(getTable()), 
				"ID", "CHAR", 
				"CREATED", "TIMESTAMP", 
				"UPDATED", "TIMESTAMP", 
				"GENERATION", "BIGINT", 
				"EDITION", "BIGINT",
				"LOCKS", "LONGBLOB", 
				"WORKSPACE", "CHAR", 
				"SCOPE", "CHAR", 
				"OBJECT", "CHAR", 
				"ACTOR", "CHAR", 
				"ACTN", "CHAR", 
				"MESSAGE", "CHAR", 
				"PROPERTIES", "LONGBLOB");
	}
	
	/**
	 * Scope is handled as a where condition, so this check accepts every query.
	 */
	protected boolean canProcessQuery(RSProtocolQuery aQuery) {
		return true;
	}
	
	@Override
	public void insert(RSProtocolRecord aRecord) throws Exception {
		if (aRecord == null)
			throw new Exception("illegal null-protocol-record");
		
		// The values array must follow the thirteen-column list, with scope eighth. Locks and
		// properties are bound as BLOB after toByteArray.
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
				new SqlParameterValue(Types.BLOB, toByteArray(aRecord.getLocks())),
				aRecord.getWorkspace(), 
				aRecord.getScope(),
				aRecord.getObject(), 
				aRecord.getActor(), 
				aRecord.getAction(), 
				aRecord.getMessage(),
				new SqlParameterValue(Types.BLOB, toByteArray(aRecord.getProperties()))
				}
		);
	}
	
	/**
	 * Overrides the base search to add a scope condition between object and actor. A null scope
	 * leaves all scopes in the result.
	 */
	@Override
	public List<RSProtocolRecord> selectByQuery(RSProtocolQuery aQuery) throws Exception {
		if (aQuery == null
			|| !canProcessQuery(aQuery))
			return Collections.EMPTY_LIST;
		
		String queryInit = new StringBuilder("select * from ").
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
		
		// For example, workspace "w" and scope "s" give " where workspace=? and scope=?" with
		// parameters w and s.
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
		
		// With no condition, an empty list is returned whatever the limit, so the whole table is
		// never read.
		if (queryBuffer.length() <= 0)
			return Collections.EMPTY_LIST;
		
		// The prefix is inserted last because the where/and choice above needs the buffer to start
		// empty. For example, limit 5 and actor "a" give "select * from table where actor=? FETCH
		// FIRST 5 ROWS ONLY".
		queryBuffer.insert(0, queryInit);		
		if (aQuery.getLimit() != 0)
			queryBuffer.append(new StringBuilder(" FETCH FIRST ").append(aQuery.getLimit()).append(" ROWS ONLY"));
		
		return getTemplate().query(queryBuffer.toString(), getRowMapper(), queryParams.toArray());
	}
	
	/**
	 * Replaces the table name for every later statement, including a default that getTable already
	 * filled in.
	 */
	public void setTable(String aTableName) {
		this.table = aTableName;
	}

}
