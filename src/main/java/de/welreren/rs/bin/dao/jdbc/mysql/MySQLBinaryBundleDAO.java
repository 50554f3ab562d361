/*
 * Stores binary bundles as rows of the rs_binary_bundle table in MySQL, using the JDBC template
 * and helpers inherited from MySQLLockableDAO. Full reads turn rows into RSBinaryBundle objects
 * through the row mapper, while the listing queries return only id strings. Insert and update
 * write the locks and properties fields as BLOB byte arrays. validateTableStructure checks the
 * column layout and then registers the table with systemDAO as lockable, and getExclusiveLock
 * later takes a lock on that same table name.
 */
package de.welreren.rs.bin.dao.jdbc.mysql;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.dao.jdbc.BinaryBundleRowMapper;
import de.welreren.rs.bin.service.bin.BinaryBundleDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLBinaryBundleDAO extends MySQLLockableDAO implements BinaryBundleDAO {

	/**
	 * Both mappers are static and shared by every query. BinaryBundleRowMapper builds an
	 * RSBinaryBundle from a full row, and StringRowMapper yields one String per row of the id-only
	 * selects.
	 */
	private static final BinaryBundleRowMapper BINARY_BUNDLE_ROW_MAPPER = new BinaryBundleRowMapper();
	private static final StringRowMapper BINARY_BUNDLE_ID_ROW_MAPPER = new StringRowMapper();
	
	/**
	 * The bare table name; every statement passes it through getTableName rather than using it
	 * directly.
	 */
	private static final String BINARY_BUNDLE_TABLE_NAME = "rs_binary_bundle";
	
	@Override
	protected void validateTableStructure() throws Exception {
		// Schema and table names are upper-cased before the check, and the columns follow as
		// alternating upper-case name/type pairs. Keep this list in step with the column lists of
		// insert and update below.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(BINARY_BUNDLE_TABLE_NAME),
			"ID", "CHAR",
			"CREATED", "TIMESTAMP",
			"UPDATED", "TIMESTAMP",
			"GENERATION", "BIGINT",
			"EDITION", "BIGINT",
			"LOCKS", "LONGBLOB",
			"NAME", "CHAR",
			"VERSION", "CHAR",
			"PLATFORM", "CHAR",
			"DESCRIPTION", "TEXT",
			"DATALOCATOR", "CHAR",
			"CMD", "CHAR",
			"ARGS", "TEXT",
			"PROPERTIES", "LONGBLOB"
		);
		// Runs only after the structure check returned without throwing, so a table that fails
		// validation is never registered as lockable.
		systemDAO.ensureTableLockable(getTableName(BINARY_BUNDLE_TABLE_NAME));
	}
	
	@Override
	public void delete(String aID) throws Exception {
		// The affected-row count is ignored, so deleting an unknown id does nothing and raises no
		// error.
		getTemplate().update("delete from " + getTableName(BINARY_BUNDLE_TABLE_NAME) + " where id=?", new Object[]{aID});
	}
	
	@Override
	public RSBinaryBundle selectByID(String aID) throws Exception {
		List<RSBinaryBundle> result = getTemplate().query("select * from " + getTableName(BINARY_BUNDLE_TABLE_NAME) + " where id=?", BINARY_BUNDLE_ROW_MAPPER, new Object[]{aID});
		// A second match means the id is not unique in the table, which is treated as an error; no
		// match yields null.
		if (result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		}
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	@Override
	public RSBinaryBundle selectByNameVersionPlatform(String aName, String aVersion, String aPlatform) throws Exception {
		// The same one-or-none rule applies to the name, version and platform triple: more than
		// one row throws and none returns null.
		List<RSBinaryBundle> result = getTemplate().query("select * from " + getTableName(BINARY_BUNDLE_TABLE_NAME) + " where name=? and version=? and platform=?", BINARY_BUNDLE_ROW_MAPPER, new Object[]{aName, aVersion, aPlatform});
		if (result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByNameVersionPlatform': " + aName + "|" + aVersion + "|" + aPlatform);
		}
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}
	
	@Override
	public List<String> selectByQuery(RSBinaryBundleQuery aQuery) throws Exception {
		throw new Exception("not supported yet");
	}
	
	@Override
	public List<String> selectByNameAndPlatform(String aName, String aPlatform) throws Exception {
		// A null would bind as SQL NULL, and "name=NULL" matches no row, so the query is skipped
		// and an empty list is returned.
		if (aName == null) {
			return new ArrayList<String>();
		}
		if (aPlatform == null) {
			return new ArrayList<String>();
		}
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("select id from " + getTableName(BINARY_BUNDLE_TABLE_NAME));
		queryBuffer.append(" where name=?");
		queryBuffer.append(" and");
		queryBuffer.append(" platform=?");
		// Only ids come back; a full bundle is then loaded with selectByID.
		return getTemplate().query(queryBuffer.toString(), BINARY_BUNDLE_ID_ROW_MAPPER, new Object[]{aName, aPlatform});
	}
	
	@Override
	public List<String> selectAll() throws Exception {
		// Takes no parameters, so the array is empty; returns the id of every row in table order
		// as MySQL delivers it.
		return getTemplate().query("select id from " + getTableName(BINARY_BUNDLE_TABLE_NAME), BINARY_BUNDLE_ID_ROW_MAPPER, new Object[]{});
	}
	
	@Override
	public void insert(RSBinaryBundle aBinaryBundle) throws Exception {
		if (aBinaryBundle == null) {throw new Exception("illegal null-binary-bundle");}
		// The fourteen placeholders map by position onto the array below, so columns and values
		// must be reordered together. locks and properties are converted with toByteArray and
		// marked Types.BLOB explicitly.
		getTemplate().update(
			"insert into " + getTableName(BINARY_BUNDLE_TABLE_NAME) + " (" +
				"id, " +
				"created, " +
				"updated, " +
				"generation, " +
				"edition, " +
				"locks, " +
				"name, " +
				"version, " +
				"platform, " +
				"description, " +
				"datalocator, " +
				"cmd, " +
				"args, " +
				"properties" +
			") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
		new Object[]{
			aBinaryBundle.getID(),
			aBinaryBundle.getCreated(),
			aBinaryBundle.getUpdated(),
			aBinaryBundle.getGeneration(),
			aBinaryBundle.getEdition(),
			new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getLocks())),
			aBinaryBundle.getName(),
			aBinaryBundle.getVersion(),
			aBinaryBundle.getPlatform(),
			aBinaryBundle.getDescription(),
			aBinaryBundle.getDataLocator(),
			aBinaryBundle.getCmd(),
			aBinaryBundle.getArgs(),
			new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getProperties()))
		});
	}
	
	@Override
	public void update(RSBinaryBundle aBinaryBundle) throws Exception {
		if (aBinaryBundle == null) {throw new Exception("illegal null-binary-bundle");}
		// Every column except id is overwritten, and id is bound last for the where clause. An id
		// with no row updates zero rows without error.
		getTemplate().update(
			"update " + getTableName(BINARY_BUNDLE_TABLE_NAME) + " set " +
				"created=?, " +
				"updated=?, " +
				"generation=?, " +
				"edition=?, " +
				"locks=?, " +
				"name=?, " +
				"version=?, " +
				"platform=?, " +
				"description=?, " +
				"datalocator=?, " +
				"cmd=?, " +
				"args=?, " +
				"properties=? " +
			"where id=?",
		new Object[]{
			aBinaryBundle.getCreated(),
			aBinaryBundle.getUpdated(),
			aBinaryBundle.getGeneration(),
			aBinaryBundle.getEdition(),
			new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getLocks())),
			aBinaryBundle.getName(),
			aBinaryBundle.getVersion(),
			aBinaryBundle.getPlatform(),
			aBinaryBundle.getDescription(),
			aBinaryBundle.getDataLocator(),
			aBinaryBundle.getCmd(),
			aBinaryBundle.getArgs(),
			new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getProperties())),
			aBinaryBundle.getID()
		});
	}
	
	@Override
	public void getExclusiveLock() throws Exception {
		// Locks under the same table name that validateTableStructure registered with
		// ensureTableLockable.
		systemDAO.getExclusiveLock(getTableName(BINARY_BUNDLE_TABLE_NAME));
	}
}
