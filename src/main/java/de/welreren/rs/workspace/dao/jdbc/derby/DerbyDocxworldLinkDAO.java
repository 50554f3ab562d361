/*
 * Stores and reads records that link a contract to a schema and a bundle, in the rs_docxworld_link
 * table, through the JdbcTemplate that AbstractJdbcDAO supplies. Lookups by id or by contract map
 * whole rows and accept at most one match. The schema, bundle and full listings return only id
 * strings. Insert and update bind the lock and property data as BLOB parameters, and
 * getExclusiveLock locks the whole table for the running transaction.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.dao.jdbc.DocxworldLinkRowMapper;
import de.welreren.rs.workspace.service.docxworld.DocxworldLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyDocxworldLinkDAO extends AbstractJdbcDAO implements DocxworldLinkDAO {
	/**
	 * Shared by every instance and every call; it turns a full row into an RSDocxworldLink for the
	 * single-record lookups.
	 */
	private static final DocxworldLinkRowMapper DOCXWORLD_LINK_ROW_MAPPER = new DocxworldLinkRowMapper();
	/**
	 * Maps the single id column of the id-only queries to strings.
	 */
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
	private static final String DOCXWORLD_LINK_TABLE_NAME = "rs_docxworld_link";

	@Override
	protected void validateTableStructure() throws Exception {
		// Schema and table names are upper-cased for Derby's catalogue, followed by the expected
		// columns as name/type pairs. These are the same eleven columns that insert writes.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(DOCXWORLD_LINK_TABLE_NAME), "ID","CHAR","CREATED","TIMESTAMP","UPDATED","TIMESTAMP","GENERATION","BIGINT","EDITION","BIGINT","LOCKS","BLOB","CONTRACT","CHAR","SCHEMADESC","CHAR","BUNDLE","CHAR","DESCRIPTION","VARCHAR","PROPERTIES","BLOB");
	}

	@Override
	public void delete(String aID) throws Exception {
		// An id with no matching row deletes nothing and raises no error.
		getTemplate().update("delete from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where id=?", aID);
	}

	@Override
	public RSDocxworldLink selectByID(String aID) throws Exception {
		List<RSDocxworldLink> result = getTemplate().query("select * from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where id=?", DOCXWORLD_LINK_ROW_MAPPER, aID);
		// The size check runs before the empty check, so two rows with the same id throw instead
		// of returning the first; zero rows give null.
		if(result.size() > 1) throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		if(result.isEmpty()) return null;
		return result.get(0);
	}

	@Override
	public RSDocxworldLink selectByContract(String aContract) throws Exception {
		List<RSDocxworldLink> result = getTemplate().query("select * from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where contract=?", DOCXWORLD_LINK_ROW_MAPPER, aContract);
		// Same rule as selectByID, applied to the contract column: more than one match throws,
		// none gives null.
		if(result.size() > 1) throw new RuntimeException("multiple entries for request 'selectByContract': " + aContract);
		if(result.isEmpty()) return null;
		return result.get(0);
	}

	@Override
	public List<String> selectBySchema(String aSchema) throws Exception {
		// Returns only ids, and an empty list when no row has this schema.
		return getTemplate().query("select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where schemadesc=?", ID_ROW_MAPPER, aSchema);
	}

	@Override
	public List<String> selectByBundle(String aBundle) throws Exception {
		return getTemplate().query("select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where bundle=?", ID_ROW_MAPPER, aBundle);
	}

	@Override
	public List<String> selectAll() throws Exception {
		// The empty argument array selects the query form without bind parameters.
		return getTemplate().query("select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME), ID_ROW_MAPPER, new Object[0]);
	}

	@Override
	public void insert(RSDocxworldLink aLink) throws Exception {
		// Rejects null with a checked exception before any SQL is built.
		if(aLink == null) throw new Exception("illegal null-docxworld-link");
		// Arguments match the placeholders one to one in column order. Locks and properties go
		// through toByteArray and are wrapped in SqlParameterValue, so they bind with the BLOB
		// type their columns are validated against.
		getTemplate().update("insert into " + getTableName(DOCXWORLD_LINK_TABLE_NAME) 
				+ " (id, created, updated, generation, edition, locks, contract, schemadesc, bundle, description, properties) values(?,?,?,?,?,?,?,?,?,?,?)",
				aLink.getID(), aLink.getCreated(), aLink.getUpdated(), aLink.getGeneration(), aLink.getEdition(), 
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
				aLink.getContract(),
				aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())));
	}

	@Override
	public void update(RSDocxworldLink aLink) throws Exception {
		if(aLink == null) throw new Exception("illegal null-docxworld-link");
		// The id is the last argument because its placeholder sits in the where clause, after the
		// ten set columns; an unknown id updates nothing.
		getTemplate().update("update " + getTableName(DOCXWORLD_LINK_TABLE_NAME) 
				+ " set created=?, updated=?, generation=?, edition=?, locks=?, contract=?, schemadesc=?,bundle=?, description=?, properties=? where id=?",
				aLink.getCreated(), aLink.getUpdated(), aLink.getGeneration(), aLink.getEdition(), 
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
				aLink.getContract(),aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
				new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())),
				aLink.getID());
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Derby keeps a table lock until the current transaction commits or rolls back, so this
		// only has effect inside a transaction that spans the caller's later statements. A
		// negative count from update is treated as failure.
		int cnt = getTemplate().update("lock table " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " in exclusive mode", new Object[0]);
		if(cnt<0) throw new Exception("can't get exclusive lock");
	}
}
