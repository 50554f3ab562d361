/*
 * Reads and writes storage item rows in one SQL Server table, each method sending a single
 * statement through the inherited template. Single-row reads return null for a missing id and
 * throw when an id matches several rows. Locks and properties are stored as binary, and status as
 * its string form. selectByIDForUpdate and getExclusiveLock use SQL Server lock hints, so their
 * locks only have effect inside an enclosing transaction.
 */
package de.welreren.rs.storage.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.dao.jdbc.StorageItemRowMapper;
import de.welreren.rs.storage.service.StorageItemDAO;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * StorageItemDAO implementation for a MSSQL Database.
 */
public class MSSQLStorageItemDAO extends AbstractJdbcDAO implements StorageItemDAO {

	// ----------------------------------------------------------------------
	// members
	// ----------------------------------------------------------------------

	/**
	 * Row Mapper for StorageItem objects
	 */
	private static final StorageItemRowMapper STORAGE_ITEM_ROW_MAPPER = new StorageItemRowMapper();

	/**
	 * Row Mapper for Identifier
	 */
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();

	/**
	 * table name
	 */
	private static final String STORAGE_ITEM_TABLE_NAME = "rs_storage_item";

	// ----------------------------------------------------------------------
	// abstract implementations
	// ----------------------------------------------------------------------

	@Override
	protected void validateTableStructure()
	throws Exception {
		// Arguments after the schema and table name alternate column name and expected type; these
		// ten columns are the ones insert and update write.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(STORAGE_ITEM_TABLE_NAME),
			"ID",          "CHAR",
			"CREATED",     "DATETIME",
			"UPDATED",     "DATETIME",
			"GENERATION",  "BIGINT",
			"EDITION",     "BIGINT",
			"LOCKS",       "VARBINARY|IMAGE",
			"BUCKET",      "CHAR",
			"EXPIRES",     "DATETIME",
			"STATUS",      "CHAR",
			"PROPERTIES",  "VARBINARY|IMAGE"
		);
	}
	
	// ----------------------------------------------------------------------
	// implementations
	// ----------------------------------------------------------------------

	public void delete(String aID)
	throws Exception {
		// The affected-row count is discarded, so an id with no row deletes nothing and raises no
		// error.
		getTemplate().update(
			"delete from " + getTableName(STORAGE_ITEM_TABLE_NAME) + " where id=?", 
			new Object[] {aID}
		);
	}

	public StorageItem selectByID(String aID)
	throws Exception {
		List<StorageItem> items = getTemplate().query(
			"select * from " + getTableName(STORAGE_ITEM_TABLE_NAME) + " where id=?", 
			STORAGE_ITEM_ROW_MAPPER, 
			new Object[] { aID }
		);
		if ( items.size() > 1 ) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		}
		// An empty result maps to null rather than an exception, so callers test for null.
		return items.isEmpty() ? null : items.get(0);
	}

	public List<String> selectAll() throws Exception {
		List<String> items = getTemplate().query(
			"select id from " + getTableName(STORAGE_ITEM_TABLE_NAME),
			ID_ROW_MAPPER,
			new Object[] {}
		);
		return items;
	}

	public StorageItem selectByIDForUpdate(String aID)
	throws Exception {
		// The rowlock and updlock hints put an update lock on the matched row until the
		// transaction ends, so a second caller doing this select on the same id waits.
		List<StorageItem> items = getTemplate().query(
			"select * from " + getTableName(STORAGE_ITEM_TABLE_NAME) + " with (rowlock, updlock) where id=?", 
			STORAGE_ITEM_ROW_MAPPER, 
			new Object[] { aID }
		);
		if ( items.size() > 1 ) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		}
		return items.isEmpty() ? null : items.get(0);
	}
	
	public List<StorageItem> selectByNotCommittedExpired()
	throws Exception {
		// The cutoff is the application clock at call time, compared strictly: an item expiring at
		// 10:00 is returned by a call at 10:05 unless its status is COMMITTED. Rows with a NULL
		// status are never returned, since comparing NULL with != is not true in SQL.
		List<StorageItem> items = getTemplate().query(
			"select * from " + getTableName(STORAGE_ITEM_TABLE_NAME) + " where expires<? and status!='COMMITTED'", 
			STORAGE_ITEM_ROW_MAPPER, 
			new Object[] { new Date() }
		);
		return items;
	}
	
	public void insert(StorageItem aItem)
	throws Exception {
		if ( aItem == null ) {
			throw new Exception("no storage item provided");
		}
		// Parameter order must follow the column list; a null status becomes NULL, and the binary
		// fields carry an explicit VARBINARY type so the driver knows how to bind them, even when
		// empty.
		getTemplate().update(
			"insert into " + getTableName(STORAGE_ITEM_TABLE_NAME) + " (id, created, updated, generation, edition, locks, bucket, expires, status, properties) values(?,?,?,?,?,?,?,?,?,?)", 
			new Object[] { 
				aItem.getID(), 
				aItem.getCreated(), 
				aItem.getUpdated(), 
				aItem.getGeneration(), 
				aItem.getEdition(), 
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItem.getLocks())),
				aItem.getBucket(),
				aItem.getExpires(),
				aItem.getStatus() == null ? null : aItem.getStatus().toString(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItem.getProperties())),
			}
		);
	}
	
	public void update(StorageItem aItem) 
	throws Exception {
		if ( aItem == null ) {
			throw new Exception("no storage item provided");
		}
		// Same values as insert with id moved last for the where clause; all nine other columns
		// are overwritten, so the item must carry every field.
		getTemplate().update(
			"update " + getTableName(STORAGE_ITEM_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, bucket=?, expires=?, status=?, properties=? where id=?",
			new Object[] { 
				aItem.getCreated(), 
				aItem.getUpdated(), 
				aItem.getGeneration(), 
				aItem.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItem.getLocks())),
				aItem.getBucket(),
				aItem.getExpires(),
				aItem.getStatus() == null ? null : aItem.getStatus().toString(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItem.getProperties())),
				aItem.getID() 
			}
		);
	}

	public void getExclusiveLock() 
	throws Exception {
		// Rows are read only to take the lock: xlock with tablockx locks the whole table
		// exclusively until the enclosing transaction ends.
		getTemplate().queryForList(
			"select * from " + getTableName(STORAGE_ITEM_TABLE_NAME) + " with (xlock, tablockx)",
			new Object[] {}
		);
	}

}
