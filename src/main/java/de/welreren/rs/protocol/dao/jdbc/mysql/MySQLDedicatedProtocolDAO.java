/*
 * Stores and reads protocol records of one scope in a MySQL table of their own, using the delete,
 * lookup and search logic of MySQLProtocolDAO. The scope set through setScope decides the table
 * name, the row mapper and which queries are served. It must be set before the first database
 * call. Rows carry no scope column, and locks and properties are stored as blobs.
 */
package de.welreren.rs.protocol.dao.jdbc.mysql;

import de.welreren.rs.protocol.api.RSProtocolQuery;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.dao.jdbc.ProtocolRowMapper;

import java.sql.Types;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * DAO for decicated jdbc-based protocol table<br>
 * Attention:<br>
 * properties and locks are castet into a byte array consisting of data of a complete map<br>
 */
public class MySQLDedicatedProtocolDAO extends MySQLProtocolDAO {
	
	/**
	 * Derived from the scope on first use and then cached; a later setScope leaves it unchanged.
	 */
	private String table;
	private String scope;
	private ProtocolRowMapper mapper;
	
	/**
	 * A query without a scope is served. A query with a scope is served only on an exact,
	 * case-sensitive match; otherwise selectByQuery returns an empty list.
	 */
	@Override
	protected boolean canProcessQuery(RSProtocolQuery aQuery) {
		if (aQuery.getScope() != null
			&& !aQuery.getScope().equals(scope))
			return false;
		
		return true;
	}
	
	/**
	 * Example: scope " Audit " gives "rs_protocol_audit". A null scope at the first call throws a
	 * NullPointerException here.
	 */
	protected String getTable() {
		if (table == null)
			table = new StringBuilder("rs_protocol_").append(scope.toLowerCase().trim()).toString();
		
		return table;
	}
	
	protected ProtocolRowMapper getRowMapper() {
		if (mapper == null)
			mapper = new ProtocolRowMapper(scope);
		
		return mapper;
	}
	
	/**
	 * Expects TIMESTAMP date columns and LONGBLOB columns for locks and properties in this table.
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
				"OBJECT", "CHAR", 
				"ACTOR", "CHAR", 
				"ACTN", "CHAR", 
				"MESSAGE", "CHAR", 
				"PROPERTIES", "LONGBLOB");
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String aScope) {
		this.scope = aScope;
	}

	@Override
	public void insert(RSProtocolRecord aRecord) throws Exception {
		if (aRecord == null)
			throw new Exception("illegal null-protocol-record");
		
		// The values array must keep the order of the twelve-column list. The maps are serialized
		// by toByteArray and bound as BLOB.
		getTemplate().update(
			new StringBuilder("insert into ").
					append(getTableName(getTable())).
					append(" (id, created, updated, generation, edition, locks, workspace, object, actor, actn, message, properties) values(?,?,?,?,?,?,?,?,?,?,?,?)").toString(),
			new Object[]{
				aRecord.getID(), 
				aRecord.getCreated(), 
				aRecord.getUpdated(), 
				aRecord.getGeneration(), 
				aRecord.getEdition(),
				new SqlParameterValue(Types.BLOB, toByteArray(aRecord.getLocks())),
				aRecord.getWorkspace(), 
				aRecord.getObject(), 
				aRecord.getActor(), 
				aRecord.getAction(), 
				aRecord.getMessage(),
				new SqlParameterValue(Types.BLOB, toByteArray(aRecord.getProperties()))
				}
		);
	}

}
