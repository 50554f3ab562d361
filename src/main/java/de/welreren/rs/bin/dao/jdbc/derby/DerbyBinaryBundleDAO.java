/*
 * Stores binary bundles in a Derby table through the JDBC template inherited from AbstractJdbcDAO.
 * Full lookups build RSBinaryBundle objects with the shared row mapper, while list lookups return
 * only ids. Writes bind the fourteen columns by position and serialize the locks and properties
 * objects into blobs, which the row mapper decodes again on read. validateTableStructure checks
 * the table's columns and types against a fixed list, and getExclusiveLock takes a table-wide
 * lock.
 */
package de.welreren.rs.bin.dao.jdbc.derby;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.dao.jdbc.BinaryBundleRowMapper;
import de.welreren.rs.bin.service.bin.BinaryBundleDAO;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class DerbyBinaryBundleDAO extends AbstractJdbcDAO implements BinaryBundleDAO {

	/**
	 * Stateless mappers shared by every query of this DAO: the first builds full bundles, the
	 * second reads the single id column.
	 */
	private static final BinaryBundleRowMapper BINARY_BUNDLE_ROW_MAPPER = new BinaryBundleRowMapper();
	private static final StringRowMapper BINARY_BUNDLE_ID_ROW_MAPPER = new StringRowMapper();

	/**
	 * Unqualified name that getTableName turns into the name used in SQL. validateTableStructure
	 * uses its upper-case form, the way Derby stores unquoted identifiers.
	 */
	private static final String BINARY_BUNDLE_TABLE_NAME = "rs_binary_bundle";


	@Override
	protected void validateTableStructure() throws Exception {
		// Each column name is followed by the Derby type it must have: timestamps are TIMESTAMP,
		// and the serialized locks and properties are BLOB.
		this.validateTableStructure(
				this.toUpperCase(this.getSchema()),
				this.toUpperCase(BINARY_BUNDLE_TABLE_NAME),
				"ID",				"CHAR",
				"CREATED", 			"TIMESTAMP",
				"UPDATED",			"TIMESTAMP",
				"GENERATION",		"BIGINT",
				"EDITION",			"BIGINT",
				"LOCKS",			"BLOB",
				"NAME",				"CHAR",
				"VERSION",			"CHAR",
				"PLATFORM",			"CHAR",
				"DESCRIPTION", 		"VARCHAR",
				"DATALOCATOR",		"CHAR",
				"CMD",				"CHAR",
				"ARGS",				"VARCHAR",
				"PROPERTIES",		"BLOB"
				);
	}

	@Override
	public void delete(String aID) throws Exception {
		getTemplate().update("delete from "+ this.getTableName(BINARY_BUNDLE_TABLE_NAME)+ " where id=?", new Object[] {aID});
    }

	@Override
	public RSBinaryBundle selectByID(String aID) throws Exception {
		// The id is expected to be unique. No row yields null, and more than one row is thrown as
		// a RuntimeException rather than picking one of them.
		List<RSBinaryBundle> result = getTemplate().query("select * from "+ this.getTableName(BINARY_BUNDLE_TABLE_NAME)+ " where id=?", BINARY_BUNDLE_ROW_MAPPER, new Object[] {aID});
		if( result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		}
		if( result.isEmpty()) return null;
		return result.get(0);
	}

	@Override
	public RSBinaryBundle selectByNameVersionPlatform(String aName, String aVersion, String aPlatform) throws Exception {
		// Same contract as selectByID for the name, version and platform triple: null when absent,
		// an exception when two rows match. A null argument never matches, since SQL equality with
		// NULL is never true.
		List<RSBinaryBundle> result = getTemplate().query("select * from "+ this.getTableName(BINARY_BUNDLE_TABLE_NAME)+ " where name=? and version=? and platform=?", BINARY_BUNDLE_ROW_MAPPER, new Object[] {aName, aVersion, aPlatform});
		if( result.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByNameVersionPlatform': " + aName + "|" + aVersion + "|" + aPlatform);
		}
		if( result.isEmpty()) return null;
		return result.get(0);
	}

	@Override
	public List<String> selectByQuery(RSBinaryBundleQuery aQuery) throws Exception {
		// Always throws, so this DAO gives no results for a query object.
		throw new Exception("not supported yet");
	}


	@Override
	public List<String> selectByNameAndPlatform(String aName, String aPlatform) throws Exception {
		// The early returns give the same empty result the query would, because a SQL comparison
		// with NULL never matches, and they skip the database call.
		if (aName == null) return new ArrayList<String>();   // if the name is not specified - we will get nothing
		if (aPlatform == null) return new ArrayList<String>();   // if the platform is not specified - we will get nothing
		StringBuffer queryBuffer = new StringBuffer();
		queryBuffer.append("select id from " + this.getTableName(BINARY_BUNDLE_TABLE_NAME));
		queryBuffer.append(" where name=?");
		queryBuffer.append(" and");
		queryBuffer.append(" platform=?");
		// Returns only ids, and may return several when more than one row has this name and
		// platform.
		return this.getTemplate().query(queryBuffer.toString(), BINARY_BUNDLE_ID_ROW_MAPPER, new Object[] {aName, aPlatform});
	}

	@Override
	public List<String> selectAll() throws Exception {
		return getTemplate().query("select id from " + this.getTableName(BINARY_BUNDLE_TABLE_NAME), BINARY_BUNDLE_ID_ROW_MAPPER);
	}

	@Override
	public void insert(RSBinaryBundle aBinaryBundle) throws Exception {
		if( aBinaryBundle == null) throw new Exception("illegal null-binary-bundle");
    	// Values are bound by position, so the array must follow the column list exactly. Locks
    	// and properties are serialized with toByteArray and typed as BLOB so the driver binds
    	// them as binary data.
    	getTemplate().update(
				"insert into " + this.getTableName(BINARY_BUNDLE_TABLE_NAME)
				+ " (id, created, updated, generation, edition, locks, name, version,"
				+ " platform, description, datalocator, cmd, args, properties)"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { aBinaryBundle.getID(), aBinaryBundle.getCreated(), aBinaryBundle.getUpdated(),
					aBinaryBundle.getGeneration(), aBinaryBundle.getEdition(),
					new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getLocks())),
					aBinaryBundle.getName(), aBinaryBundle.getVersion(), aBinaryBundle.getPlatform(),
					aBinaryBundle.getDescription(), aBinaryBundle.getDataLocator(), aBinaryBundle.getCmd(), aBinaryBundle.getArgs(),
					new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getProperties())) // PROPERTIES, blob
				});

	}

	@Override
	public void update(RSBinaryBundle aBinaryBundle) throws Exception {
		if( aBinaryBundle == null) throw new Exception("illegal null-binary-bundle");
    	// The id is bound last because it fills the where clause. Every other column is
    	// overwritten with what the object holds, and an unknown id changes no rows without
    	// raising anything.
    	getTemplate().update(
				"update " + this.getTableName(BINARY_BUNDLE_TABLE_NAME)
				+ " set created=?, updated=?, generation=?, edition=?, locks=?, name=?, version=?,"
				+ " platform=?, description=?, datalocator=?, cmd=?, args=?, properties=? where id=?",
				new Object[] { aBinaryBundle.getCreated(), aBinaryBundle.getUpdated(),
					aBinaryBundle.getGeneration(), aBinaryBundle.getEdition(),
					new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getLocks())),  // LOCKS
					aBinaryBundle.getName(), aBinaryBundle.getVersion(), aBinaryBundle.getPlatform(),
					aBinaryBundle.getDescription(), aBinaryBundle.getDataLocator(), aBinaryBundle.getCmd(), aBinaryBundle.getArgs(),
					new SqlParameterValue(Types.BLOB, toByteArray(aBinaryBundle.getProperties())), // PROPERTIES, blob
					aBinaryBundle.getID()
				});
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Derby's LOCK TABLE keeps the exclusive lock until the current transaction commits or
		// rolls back. A negative update count is reported as failure to get the lock.
		int cnt = getTemplate().update("lock table " + this.getTableName(BINARY_BUNDLE_TABLE_NAME) + " in exclusive mode");
		if( cnt < 0) {
			throw new Exception("can't get exclusive lock");
		}
	}

}
