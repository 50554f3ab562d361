/*
 * Stores storage item monitors in the MySQL table rs_storage_item_monitor, and also reads
 * rs_storage_item to find items that have no monitor yet. Single-row writes and Map-based batch
 * writes bind the same seven columns, with locks and links stored as binary through toByteArray.
 * selectByID maps a full row and returns null when the id is absent, while the other reads return
 * ids only. touchAll bumps every monitor's timestamp and counters in one statement. The
 * lockability step in validateTableStructure and getExclusiveLock both pass the qualified monitor
 * table name to systemDAO.
 */
package de.welreren.rs.storage.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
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
 * {@link StorageItemMonitorDAO}-implementation for mysql-dbms.
 *
 */
public class MySQLStorageItemMonitorDAO extends MySQLLockableDAO implements StorageItemMonitorDAO {
    
    private static final StorageItemMonitorRowMapper STORAGE_ITEM_MONITOR_ROW_MAPPER = new StorageItemMonitorRowMapper();
    private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
    private static final String STORAGE_ITEM_MONITOR_TABLE_NAME = "rs_storage_item_monitor";
    /**
     * Used only by selectByItemDifference to read item ids. It has to name the same table
     * MySQLStorageItemDAO writes for that difference to reflect real items.
     */
    private static final String STORAGE_ITEM_TABLE_NAME = "rs_storage_item";

    @Override
    protected void validateTableStructure() throws Exception {
        // Seven column/type pairs, the same columns that insert and update bind.
        validateTableStructure(toUpperCase(getSchema()), toUpperCase(STORAGE_ITEM_MONITOR_TABLE_NAME), "ID", "CHAR", "CREATED",
                "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT", "LOCKS", "LONGBLOB",
                "LINKS", "LONGBLOB");
        // Runs only after the column check, and registers the monitor table with systemDAO under
        // the qualified name that getExclusiveLock later passes.
        systemDAO.ensureTableLockable(getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME));
    }

    @Override
    public void delete(String aID) throws Exception {
        getTemplate().update("delete from "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+" where id=?", new Object[] { aID });
    }

    @Override
    public StorageItemMonitor selectByID(String aID) throws Exception {
        List<StorageItemMonitor> items = getTemplate().query("select * from "+
                getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+" where id=?", STORAGE_ITEM_MONITOR_ROW_MAPPER, new Object[] { aID });
        // More than one row for an id is raised as an unchecked exception, and no row gives null.
        if (items.size() > 1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        }
        if (items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    @Override
    public List<String> selectByUpdated(Date aDate) throws Exception {
        // The comparison is strict. With aDate 12:00, a monitor updated at 11:59 is returned, and
        // one updated exactly at 12:00 is not.
        return getTemplate().query("select id from "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+
                " where updated<?", ID_ROW_MAPPER, new Object[] { aDate});
    }

    @Override
    public List<String> selectByItemDifference() throws Exception {
        // Returns the item ids that have no monitor row. Example: items a, b and c with a monitor
        // only for a give [b, c].
        return getTemplate().query("select id from " + getTableName(STORAGE_ITEM_TABLE_NAME) +
                " where id not in (select id from " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) + ")", ID_ROW_MAPPER,
                new Object[] {});
    }

    @Override
    public List<String> selectAll() throws Exception {
        return getTemplate().query("select id from "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME), ID_ROW_MAPPER, new Object[] {});
    }
    
    @Override
    public void insert(StorageItemMonitor aItemMonitor) throws Exception {
        if (aItemMonitor == null) {
            throw new Exception("illegal null-storage_item_monitor");
        }
        // Placeholder values must follow the column list, with locks and links bound as BLOB
        // bytes.
        getTemplate().update("insert into "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+
                " (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)",
                new Object[] { aItemMonitor.getID(), aItemMonitor.getCreated(), aItemMonitor.getUpdated(), aItemMonitor.getGeneration(), 
                        aItemMonitor.getEdition(), new SqlParameterValue(Types.BLOB, toByteArray(aItemMonitor.getLocks())), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItemMonitor.getLinks()))});
    }

    @Override
    public void insert(Map<String, StorageItemMonitor> aItems) throws Exception {
        if (aItems == null) {
            throw new Exception("illegal null-storage_item_monitors");
        }
        // One statement is shared by the whole batch. Map keys are ignored, and each row's id
        // comes from the monitor value itself.
        String sql = "insert into " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) +
                " (id, created, updated, generation, edition, locks, links) values(?,?,?,?,?,?,?)";
        List<Object[]> batch = new ArrayList<>();
        // Each map value adds one parameter row in iteration order. A null value throws
        // NullPointerException at next.getID() before anything is sent.
        for (StorageItemMonitor next : aItems.values()) {
            Object[] values = new Object[] { next.getID(), next.getCreated(), next.getUpdated(), next.getGeneration(), 
                    next.getEdition(), new SqlParameterValue(Types.BLOB, toByteArray(next.getLocks())),
                    new SqlParameterValue(Types.BLOB, toByteArray(next.getLinks())) };
            batch.add(values);
        }
        // All collected rows go to the database together as one JDBC batch.
        getTemplate().batchUpdate(sql, batch);
    }

    @Override
    public void update(StorageItemMonitor aItemMonitor) throws Exception {
        if (aItemMonitor == null) {
            throw new Exception("illegal null-storage_item_monitor");
        }
        // The id is bound last because it fills the where clause, and an unknown id updates
        // nothing.
        getTemplate().update("update "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+
                " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?",
                new Object[] { aItemMonitor.getCreated(), aItemMonitor.getUpdated(), aItemMonitor.getGeneration(), 
                        aItemMonitor.getEdition(), new SqlParameterValue(Types.BLOB, toByteArray(aItemMonitor.getLocks())), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItemMonitor.getLinks())), aItemMonitor.getID()});
    }

    @Override
    public void update(Map<String, StorageItemMonitor> aItems) throws Exception {
        if (aItems == null) {
            throw new Exception("illegal null-storage_item_monitors");
        }
        // The id is the last placeholder, so each parameter row ends with next.getID(), and rows
        // whose id is missing update nothing.
        String sql = "update " + getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME) +
                " set created=?, updated=?, generation=?, edition=?, locks=?, links=? where id=?";
        List<Object[]> batch = new ArrayList<>();
        for (StorageItemMonitor next : aItems.values()) {
            Object[] values = new Object[] { next.getCreated(), next.getUpdated(), next.getGeneration(),
                    next.getEdition(), new SqlParameterValue(Types.BLOB, toByteArray(next.getLocks())),
                    new SqlParameterValue(Types.BLOB, toByteArray(next.getLinks())), next.getID() };
            batch.add(values);
        }
        getTemplate().batchUpdate(sql, batch);
    }
    
    @Override
    public void touchAll() throws Exception {
        // There is no where clause, so every monitor row is changed, and all of them get the same
        // timestamp. Example: generation 4 and edition 7 become 5 and 8.
        getTemplate().update("update "+getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME)+
                " set updated=?, generation=generation+1, edition=edition+1", new Object[] { new Date() });
    }
    
    @Override
    public void getExclusiveLock() throws Exception {
        // Locks by the same schema-qualified name that ensureTableLockable registered in
        // validateTableStructure.
        systemDAO.getExclusiveLock(getTableName(STORAGE_ITEM_MONITOR_TABLE_NAME));
    }

}
