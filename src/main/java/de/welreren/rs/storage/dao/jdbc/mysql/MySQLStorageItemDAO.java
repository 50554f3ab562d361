/*
 * Stores storage items in the MySQL table rs_storage_item through the JdbcTemplate inherited from
 * MySQLLockableDAO, and turns rows back into items with one shared StorageItemRowMapper. Lookups
 * by id return null when no row matches and throw when more than one row matches.
 * selectByIDForUpdate also row-locks the result for a caller inside a transaction. Writes store
 * locks and properties as binary through toByteArray, and store the status as its string form.
 * validateTableStructure checks the expected columns, and getExclusiveLock passes table-level
 * locking to systemDAO.
 */
package de.welreren.rs.storage.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.dao.jdbc.StorageItemRowMapper;
import de.welreren.rs.storage.service.StorageItemDAO;

import java.sql.Types;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * {@link StorageItemDAO}-implementation for mysql-dbms.
 *
 */
public class MySQLStorageItemDAO extends MySQLLockableDAO implements StorageItemDAO {
    
    /**
     * Used by every query that returns whole rows (selectByID, selectByIDForUpdate,
     * selectByNotCommittedExpired), so all three map columns the same way.
     */
    private static final StorageItemRowMapper STORAGE_ITEM_ROW_MAPPER = new StorageItemRowMapper();
    private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
    /**
     * Unqualified name; every statement passes it through getTableName, and validation upper-cases
     * it together with the schema.
     */
    private static final String STORAGE_ITEM_TABLE_NAME = "rs_storage_item";

    @Override
    protected void validateTableStructure() throws Exception {
        // After schema and table come column-name/type pairs, such as "ID","CHAR". There are ten
        // pairs, the same ten columns that insert writes.
        validateTableStructure(toUpperCase(getSchema()), toUpperCase(STORAGE_ITEM_TABLE_NAME), "ID", "CHAR", "CREATED",
                "TIMESTAMP", "UPDATED", "TIMESTAMP", "GENERATION", "BIGINT", "EDITION", "BIGINT", "LOCKS", "LONGBLOB",
                "BUCKET", "CHAR", "EXPIRES", "TIMESTAMP", "STATUS", "CHAR", "PROPERTIES", "LONGBLOB");
    }

    @Override
    public void delete(String aID) throws Exception {
        // If no row has this id, the statement changes nothing and this method reports nothing,
        // because the affected-row count from update is discarded.
        getTemplate().update("delete from "+getTableName(STORAGE_ITEM_TABLE_NAME)+" where id=?", new Object[] { aID });
    }

    @Override
    public StorageItem selectByID(String aID) throws Exception {
        List<StorageItem> items = getTemplate().query("select * from "+
                getTableName(STORAGE_ITEM_TABLE_NAME)+" where id=?", STORAGE_ITEM_ROW_MAPPER, new Object[] { aID });
        // Two or more rows for one id are treated as broken state and raised as an unchecked
        // exception instead of picking one row.
        if (items.size() > 1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        }
        if (items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    @Override
    public List<String> selectAll() throws Exception {
        // Only the id column is read, so no StorageItem objects are built for the full table.
        return getTemplate().query("select id from "+getTableName(STORAGE_ITEM_TABLE_NAME), ID_ROW_MAPPER, new Object[] {});
    }

    @Override
    public StorageItem selectByIDForUpdate(String aID) throws Exception {
        // In MySQL, FOR UPDATE locks the matched row until the surrounding transaction ends. Under
        // autocommit the lock ends with the statement.
        List<StorageItem> items = getTemplate().query("select * from "+
                getTableName(STORAGE_ITEM_TABLE_NAME)+" where id=? for update", STORAGE_ITEM_ROW_MAPPER, new Object[] { aID });
        if (items.size() > 1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        }
        if (items.isEmpty()) {
            return null;
        }
        return items.get(0);
    }

    @Override
    public List<StorageItem> selectByNotCommittedExpired() throws Exception {
        // The cutoff is the JVM clock at the time of the call, and status is compared as the text
        // 'COMMITTED', the form written by insert and update. A row whose expires or status is
        // NULL never matches, because comparisons with NULL are not true in SQL. Example: expires
        // one hour ago and any other status text means the row is returned.
        List<StorageItem> items = getTemplate().query("select * from "+getTableName(STORAGE_ITEM_TABLE_NAME)+
                " where expires<? and status!='COMMITTED'", STORAGE_ITEM_ROW_MAPPER, new Object[] { new Date()});
        return items;
    }
    
    @Override
    public void insert(StorageItem aItem) throws Exception {
        if (aItem == null) {
            throw new Exception("no storage item provided");
        }
        // Placeholder values must follow the order of the column list. Locks and properties are
        // bound with type BLOB so the driver sends bytes, and a null status becomes SQL NULL.
        getTemplate().update("insert into "+getTableName(STORAGE_ITEM_TABLE_NAME)+
                " (id, created, updated, generation, edition, locks, " +
                "bucket, expires, status, properties) values(?,?,?,?,?,?,?,?,?,?)",
                new Object[] { aItem.getID(), aItem.getCreated(), aItem.getUpdated(), aItem.getGeneration(), aItem.getEdition(), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItem.getLocks())),
                        aItem.getBucket(), aItem.getExpires(), aItem.getStatus() == null ? null : aItem.getStatus().toString(), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItem.getProperties())) });
    }

    @Override
    public void update(StorageItem aItem) throws Exception {
        if (aItem == null) {
            throw new Exception("no storage item provided");
        }
        // Every column is overwritten from aItem, so fields that are null on it are written as
        // NULL. The id is bound last because it fills the where clause, and an unknown id updates
        // no row.
        getTemplate().update("update "+getTableName(STORAGE_ITEM_TABLE_NAME)+
                " set created=?, updated=?, generation=?, edition=?, locks=?, " +
                "bucket=?, expires=?, status=?, properties=? where id=?",
                new Object[] { aItem.getCreated(), aItem.getUpdated(), aItem.getGeneration(), aItem.getEdition(), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItem.getLocks())),
                        aItem.getBucket(), aItem.getExpires(), aItem.getStatus() == null ? null : aItem.getStatus().toString(), 
                        new SqlParameterValue(Types.BLOB, toByteArray(aItem.getProperties())), aItem.getID() });
    }
    
    @Override
    public void getExclusiveLock() throws Exception {
        // Locks by the same schema-qualified name that the statements use.
        systemDAO.getExclusiveLock(getTableName(STORAGE_ITEM_TABLE_NAME));
    }

}
