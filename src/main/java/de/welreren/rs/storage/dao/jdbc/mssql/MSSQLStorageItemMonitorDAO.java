/*
 * Keeps monitor rows for storage items in their own table. Each row can be written singly or in
 * batches. Id queries find monitors not updated since a given time, and storage items that have no
 * monitor yet, the latter by checking the storage item table against the monitor table. A bulk
 * touch stamps every row, and an exclusive table lock serialises work on the table within a
 * transaction. Locks and links are bound as binary in every write.
 */
package de.welreren.rs.storage.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.storage.api.StorageItemMonitor;
import de.welreren.rs.storage.dao.jdbc.StorageItemMonitorRowMapper;
import de.welreren.rs.storage.service.StorageItemMonitorDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * StorageItemMonitorDAO implementation for a MSSQL Database.
 */
public class MSSQLStorageItemMonitorDAO extends AbstractJdbcDAO implements StorageItemMonitorDAO {

	// ----------------------------------------------------------------------
	// members
	// ----------------------------------------------------------------------

	/**
	 * Row Mapper for StorageItemMonitor objects
	 */
	private static final StorageItemMonitorRowMapper STORAGE_ITEM_MONITOR_ROW_MAPPER = new StorageItemMonitorRowMapper();

	/**
	 * Row Mapper for Identifier
	 */
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();

	/**
	 * table name
	 */
	private static final String STORAGE_ITEM_MONITOR_TABLE_NAME = "rs_storage_item_monitor";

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
		// Name and type pairs for the seven columns that the insert and update statements write.
		validateTableStructure(toUpperCase(getSchema()), toUpperCase(STORAGE_ITEM_MONITOR_TABLE_NAME),
			"ID",          "CHAR",
			"CREATED",     "DATETIME",
			"UPDATED",     "DATETIME",
			"GENERATION",  "BIGINT",
			"EDITION",     "BIGINT",
			"LOCKS",       "VARBINARY|IMAGE",
			"LINKS",       "VARBINARY|IMAGE"
		);
	}
	
	// ----------------------------------------------------------------------
	// implementations
	// ----------------------------------------------------------------------

	public void delete(String aID)
	throws Exception {
		// Removes only the monitor row; the storage item with the same id is left in place.
		getTemplate().update(
			"delete from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " where id=?", 
			new Object[] {aID}
		);
	}

	public StorageItemMonitor selectByID(String aID)
	throws Exception {
		List<StorageItemMonitor> items = getTemplate().query(
			"select * from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " where id=?", 
			STORAGE_ITEM_MONITOR_ROW_MAPPER, 
			new Object[] { aID }
		);
		if ( items.size() > 1 ) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		}
		// A missing id yields null; duplicate ids are rejected above with a RuntimeException.
		return items.isEmpty() ? null : items.get(0);
	}

	public List<String> selectByUpdated(Date aDate) throws Exception {
		// The comparison is strict, so a monitor updated exactly at aDate is not returned; only
		// ids are read, and full rows come from selectByID.
		List<String> items = getTemplate().query(
			"select id from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " where updated<?",
			ID_ROW_MAPPER,
			new Object[] { aDate }
		);
		return items;
	}

	public List<String> selectByItemDifference() throws Exception {
		// Returns ids of storage items without a monitor row; with items a, b and c and only a
		// monitored, the result is b and c.
		List<String> items = getTemplate().query(
			"select id from " + getTableName(STORAGE_ITEM_TABLE_NAME) + 
				" where id not in (select id from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + ")",
			ID_ROW_MAPPER,
			new Object[] {}
		);
		return items;
	}

	public List<String> selectAll() throws Exception {
		List<String> items = getTemplate().query(
			"select id from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME),
			ID_ROW_MAPPER,
			new Object[] {}
		);
		return items;
	}

	public void insert(StorageItemMonitor aItemMonitor) 
	throws Exception {
		if ( aItemMonitor == null ) {
			throw new Exception("illegal null-storage_item_monitor");
		}
		// Parameter order follows the column list, with locks and links typed as VARBINARY for
		// binding.
		getTemplate().update(
			"insert into " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)", 
			new Object[] { 
				aItemMonitor.getID(), 
				aItemMonitor.getCreated(), 
				aItemMonitor.getUpdated(), 
				aItemMonitor.getGeneration(), 
				aItemMonitor.getEdition(), 
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItemMonitor.getLocks())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItemMonitor.getLinks()))
			}
		);
	}
	
	public void insert(Map<String,StorageItemMonitor> aItems) 
	throws Exception {
		if ( aItems == null ) {
			throw new Exception("illegal null-storage_item_monitors");
		}
		// One statement text serves every row, so the whole map goes to the database in a single
		// batchUpdate call.
		String sql = "insert into " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + 
			" (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)";
		List<Object[]> batch = new ArrayList<Object[]>(); 
		// Only map values are used and keys are ignored, so each row's id comes from the monitor
		// itself. A null value in the map throws a NullPointerException while the batch is built,
		// before anything is sent.
		for ( StorageItemMonitor next : aItems.values() ) {
			Object [] values = new Object [] { 
				next.getID(), 
				next.getCreated(), 
				next.getUpdated(),
				next.getGeneration(), 
				next.getEdition(), 
				new SqlParameterValue(Types.VARBINARY, toByteArray(next.getLocks())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(next.getLinks()))
			};
			batch.add(values);
		}
		getTemplate().batchUpdate(sql, batch);
	}
	
	public void update(StorageItemMonitor aItemMonitor) 
	throws Exception {
		if ( aItemMonitor == null ) {
			throw new Exception("illegal null-storage_item_monitor");
		}
		// The id is bound last for the where clause; an id with no row updates nothing.
		getTemplate().update(
			"update " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?",
			new Object[] { 
				aItemMonitor.getCreated(), 
				aItemMonitor.getUpdated(), 
				aItemMonitor.getGeneration(), 
				aItemMonitor.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItemMonitor.getLocks())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aItemMonitor.getLinks())),
				aItemMonitor.getID() 
			}
		);
	}
	
	public void update(Map<String,StorageItemMonitor> aItems) 
	throws Exception {
		if ( aItems == null ) {
			throw new Exception("illegal null-storage_item_monitors");
		}
		// The same parameter layout as the single-row update, so both must change together when
		// columns change.
		String sql = "update " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?";
		List<Object[]> batch = new ArrayList<Object[]>(); 
		// Arrays follow the set clause with the id last; as in the batch insert, rows are sent in
		// the map's iteration order.
		for ( StorageItemMonitor next : aItems.values() ) {
			Object [] values = new Object [] { 
				next.getCreated(), 
				next.getUpdated(), 
				next.getGeneration(), 
				next.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(next.getLocks())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(next.getLinks())),
				next.getID() 
			};
			batch.add(values);
		}
		getTemplate().batchUpdate(sql, batch);
	}

	public void touchAll() 
	throws Exception {
		// One statement stamps every monitor row with the same current time and adds one to
		// generation and edition, so generation 4 and edition 7 become 5 and 8.
		getTemplate().update(
			"update " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " set updated=?, generation=generation+1, edition=edition+1",
			new Object[] { new Date() }
		);
	}

	public void getExclusiveLock() 
	throws Exception {
		// The table is read only to take an exclusive table lock through xlock and tablockx, which
		// is held until the enclosing transaction ends.
		getTemplate().queryForList(
			"select * from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + " with (xlock, tablockx)",
			new Object[] {}
		);
	}

}
