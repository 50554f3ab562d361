package de.welreren.rs.storage.service;

import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.core.util.ThreadUtil;
import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageInfoRecord;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemMonitor;
import de.welreren.rs.storage.api.service.StorageInspector;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.storage.api.service.StorageService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

/**
 * This class is supposed to check the consistency of data in filesystem and data in database.
 * Checks not only on availability of data elements but on their database attributes doing aggregated statistics.
 * <p>Also it is considered, that every bucket is located at a different hard disk on the storage server,
 * so free space of every bucket is determined and logged. This could be useful to get a warning on low space
 * for a specific hard disk
 */
public class StorageInspectorImpl extends RSAbstractService implements StorageInspector {

    /** Stores the maximum number of records. */
    private static final long MAX_STORAGE_GC_RECORD_SIZE = 10;

    /** Stores the maximum number of records. */
    private static final long MAX_STORAGE_INFO_RECORD_SIZE = 10;

    /** Stores the minimum free space every disk shall have (100 MB). */
    private static final long FREE_SPACE_REQUIRED = 100 * 1024 * 1024;

    /**
     * The system service.
     */
    private SystemService systemService;

    /**
     * The storage service.
     */
    private StorageService storageService;

    /**
     * The storage item monitor service.
     */
    private StorageItemMonitorService monitorService;

    /**
     * The registry handles the file-services with asssigned buckets.
     */
    private BucketRegistry bucketRegistry;

    /**
     * Transaction manager is responsible for the atomic processing of duties.
     */
    private AbstractPlatformTransactionManager txManager;

    /** The storage item DAO. */
    private StorageItemDAO storageItemDAO;

    /** The monitor DAO. */
    private StorageItemMonitorDAO monitorDAO;

    /**
     * The garbage collector for storage items.
     */
    private StorageItemGarbageCollector storageItemGarbageCollector;

    /** Contains all last records. */
    private List<StorageGCRecord> storageGCRecords = new ArrayList<StorageGCRecord>();

    /** The synchronizer for garbage-collector-history. */
    private final Object gcLock = new Object();

    /**
     * Contains the unique id of the storage info record if a new inspection is scheduled. Otherwise it contains null.
     */
    private String scheduled;

    /** The last created record of the inspector. */
    private StorageInfoRecord record;

    /** Contains all last records. */
    private List<StorageInfoRecord> storageInfoRecords = new ArrayList<StorageInfoRecord>();

    /** The synchronizer for storage record list. */
    private final Object storageLock = new Object();

    /**
     * Adds the garbage collector record of the event to the history for the event types 16 and 32.
     */
    public void onEntityEvent(RSEntityEvent<StorageGCRecord> aEvent) {
        // Codes 16 and 32 are handled the same way and every other code is ignored. Any exception
        // is logged here and not rethrown, so a failing history update never reaches the sender of
        // the event.
        try {
            switch (aEvent.event) {
                case 16: {
                    // add to storage garbagecollector
                    addGCRecord(aEvent.entity);

                    break;
                }
                case 32: {
                    // add to storage garbagecollector
                    addGCRecord(aEvent.entity);

                    break;
                }
                default:
                    // nothing to do if not dedicated
            }
        } catch (Exception e) {
            this.log.error(e.getMessage(), e);
        }
    }

    /**
     * Schedules the garbage collector.
     *
     * @throws RSException
     *             In case of an error.
     */
    @Override
    public void scheduleGC() throws RSException {
        // This only sets the collector's scheduled flag. The collection itself happens on the
        // collector's next run.
        this.storageItemGarbageCollector.scheduleGarbageCollector();
    }

    /**
     * Returns the last started garbage collector record synchronously. The returned record might be in process by the
     * time it is returned.
     *
     * @return The record or null if there is none.
     * @throws RSException
     *             In case of an error.
     */
    @Override
    public StorageGCRecord getLastStorageGCRecord() throws RSException {
        // This is null until the collector has finished its first run.
        return this.storageItemGarbageCollector.getRecord();
    }

    /**
     * {@inheritDoc} Returns the id of the scheduled info update, creating a new one if none is scheduled yet.
     */
    @Override
    synchronized public String scheduleInfoUpdate() throws RSException {
        // Every call made before the pending update finishes gets the same id. The id is cleared
        // only in addInfoRecord, which also stamps it onto the finished record, so callers can
        // match their id to the record in the history.
        if (this.scheduled == null) {
            this.scheduled = this.systemService.getNextID();
        }
        return this.scheduled;
    }

    /**
     * Returns true if an info update is scheduled, otherwise false.
     *
     * @return The boolean.
     */
    synchronized private boolean isInfoUpdateScheduled() {
        if (this.scheduled != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    synchronized public StorageInfoRecord getLastStorageInfoRecord() throws RSException {
        // This locks the same monitor as the block in addInfoRecord, so a reader sees either the
        // previous record or the new one, never a half-published state.
        return this.record;
    }

    /**
     * {@inheritDoc} Within this implementation every call creates a new instance.
     */
    @Override
    public List<StorageGCRecord> getStorageGCHistory() throws RSException {
        List<StorageGCRecord> list = null;
        synchronized (this.gcLock) {
            // Callers get a copy, so changing the returned list never touches the history.
            // addGCRecord replaces the list reference rather than changing it in place.
            list = new ArrayList<StorageGCRecord>(this.storageGCRecords);
        }
        return list;
    }

    /**
     * Updates the storage info if an update is scheduled.
     */
    public void run() {
        // This is meant to be called repeatedly. It does nothing until scheduleInfoUpdate has been
        // called.
        if (isInfoUpdateScheduled()) {
            updateStorageInfo();
        }
    }

    /**
     * Selects the ids of all storage items within a read-only transaction.
     *
     * @throws Throwable
     *             In case of an undefined error.
     */
    private List<String> selectStorageItems() throws Throwable {

        // On success the read-only transaction is committed. On any Throwable it is rolled back
        // and the original error is rethrown to the caller.
        TransactionStatus txState = JDBCUtil.getTransaction(this.txManager, true);
        try {
            List<String> list = this.storageItemDAO.selectAll();
            this.txManager.commit(txState);
            return list;
        } catch (Throwable t) {
            this.txManager.rollback(txState);
            throw t;
        }
    }

    /**
     * Selects the ids of all storage item monitors within a read-only transaction.
     *
     * @throws Throwable
     *             In case of an undefined error.
     */
    private List<String> selectStorageItemMonitors() throws Throwable {

        TransactionStatus txState = JDBCUtil.getTransaction(this.txManager, true);
        try {
            List<String> list = this.monitorDAO.selectAll();
            this.txManager.commit(txState);
            return list;
        } catch (Throwable t) {
            this.txManager.rollback(txState);
            throw t;
        }
    }

    /**
     * Adds the statistics of the given storage item to the record and checks that its file exists.
     *
     * @param aRecord
     *            The record to fill.
     * @param aID
     *            The id of the storage item.
     * @param aRetries
     *            The number of retries done so far.
     * @throws Exception
     *             In case of an error.
     */
    private void checkStorageItem(StorageInfoRecord aRecord, String aID, int aRetries) throws Exception {
        StorageItem item = this.storageService.getByID(aID);
        if (item != null) {
            // Counting happens only on the first attempt, so retries never count an item twice.
            // For example, a 1000-byte item that is checked three times adds items +1 and size
            // +1000 once.
            if (aRetries == 0) {
                aRecord.incrementBucketProperty(item.getBucket(), "items", 1L);
                aRecord.incrementBucketProperty(item.getBucket(), "size", item.getFileSize());
                aRecord.increment("items", 1L);
                aRecord.increment("size", item.getFileSize());
            }
            // With no assigned file service, itemFile stays null. The item then goes through the
            // retries and is reported as "can't localize file".
            ItemFileService itemService = this.bucketRegistry.getAssigned(item);
            if (itemService != null) {
                aRecord.setBucketProperty(item.getBucket(), "workdir", itemService.getWorkDir());
            }
            File itemFile = itemService != null ? itemService.localizeSilently(item.getID()) : null;
            if (itemFile != null && itemFile.exists()) {
                // The free space is taken from the partition that holds this item's file and is
                // applied to the item's bucket.
                aRecord.applyBucketFreeSpace(item.getBucket(), itemFile.getFreeSpace());
            } else {
                // retry a few times before counting the file as missing
                if (aRetries < 2) {
                    ThreadUtil.sleep(50L, 200L);
                    checkStorageItem(aRecord, aID, aRetries + 1);
                } else {
                    { // store some missing file entry samples only as protocol
                        // Only the first five missing files are kept as text samples. The counter
                        // below still counts every missing file.
                        if (aRecord.countMissingFilesRecords() < 5) {
                            String missingFile = new StringBuilder("item[").append(item.getID()).append("] bucket[").append(item.getBucket()).append("] tries[").append(aRetries + 1).append("] -> ").
                                    append(itemFile == null ? "can't localize file" : new StringBuilder("can't find file: ").append(itemFile.getAbsolutePath()).toString()).toString();
                            aRecord.addMissingFileRecord(missingFile);
                        }
                        aRecord.incrementMissingFilesCounter();
                    }
                }
            }
        }
    }

    /**
     * Adds the statistics of the given monitor to the record and checks that its storage item exists.
     *
     * @param aRecord
     *            The record to fill.
     * @param aID
     *            The id of the monitor.
     * @throws Exception
     *             In case of an error.
     */
    private void checkStorageItemMonitor(StorageInfoRecord aRecord, String aID) throws Exception {
        // Each monitor is read in its own read-only transaction. A failure is wrapped and
        // rethrown, which ends the whole scan in updateStorageInfo.
        TransactionStatus txState = JDBCUtil.getTransaction(this.txManager, true);
        try {
            StorageItemMonitor monitor = this.monitorService.getByID(aID);
            if (monitor != null) {
                aRecord.increment("referenced-items", 1L);
                aRecord.increment("references", monitor.getLinks().size());
                // A monitor's id is the id of the storage item it guards, so the item is looked up
                // with the same id.
                StorageItem item = this.storageService.getByID(aID);
                // check if the storage link exists
                if (item == null) {
                    if (aRecord.countMissingItemsRecords() < 5) {
                        String missingItem = new StringBuilder("missing referenced item[").append(monitor).append("]").toString();
                        aRecord.addMissingItemRecord(missingItem);
                    }
                    aRecord.incrementMissingItemsCounter();
                }
            }
            this.txManager.commit(txState);
        } catch (Throwable t) {
            this.txManager.rollback(txState);
            throw new Exception(t);
        }
    }

    /**
     * Updates the storage info and generates warnings based on that info.
     */
    @SuppressWarnings("boxing")
    private void updateStorageInfo() {
        // This local record hides the field of the same name. It becomes visible to others only
        // through addInfoRecord.
        StorageInfoRecord record = new StorageInfoRecord();
        record.init();
        record.set("start", new Date());
        try {
            // Items are scanned before monitors. An exception in either loop stops the scan, but
            // the finally block still stores the partial record with its stop time.
            for (String id : selectStorageItems()) {
                checkStorageItem(record, id, 0);
            }
            for (String id : selectStorageItemMonitors()) {
                checkStorageItemMonitor(record, id);
            }

        } catch (Throwable t) {
            this.log.error("can not update storage info", t);
        } finally {
            try {
                record.set("stop", new Date());
                record.set("time", record.calculateTime());
                // Any bucket with less than 100 MB (104857600 bytes) of free space is warned
                // about.
                for (String bucket : record.getBuckets().keySet()) {
                    if (record.getBucketFreeSpace(bucket) < FREE_SPACE_REQUIRED) {
                        this.log.warn(new StringBuilder("free space low at[").append(record.getBucketFreeSpace(bucket)).append("] for bucket[").append(bucket).append("]").toString());
                    }
                }
                // This runs even after a failed scan, and it also clears the pending schedule. A
                // failed update is therefore not repeated until scheduleInfoUpdate is called
                // again.
                addInfoRecord(record);
            } catch (Exception e) {
                this.log.error("can not add storage info", e);
            }
        }
    }

    /**
     * Adds the given garbage collector record to queue. If the number of records exceeds a predefined limit, the first
     * is removed.
     *
     * @param aRecord
     *            The record for storage purposes.
     */
    private void addGCRecord(StorageGCRecord aRecord) throws RSException {
        // The list is copied under the lock, trimmed and appended outside it, then swapped back
        // in. Readers holding an older copy are not affected.
        List<StorageGCRecord> list = null;
        synchronized (this.gcLock) {
            list = new ArrayList<StorageGCRecord>(this.storageGCRecords);
        }
        // With 10 entries already stored, the oldest is dropped and the new one is added, so the
        // history stays at 10.
        while (list.size() >= MAX_STORAGE_GC_RECORD_SIZE) {
            list.remove(0);
        }
        list.add(aRecord);
        synchronized (this.gcLock) {
            this.storageGCRecords = list;
        }
    }

    /**
     * Adds the given info record to queue. If the number of records exceeds a predefined limit, the first is removed.
     *
     * @param aRecord
     *            The record for storage purposes.
     */
    private void addInfoRecord(StorageInfoRecord aRecord) throws RSException {
        // from here do not process an other update
        synchronized (this) {
            // This sits in the same monitor as scheduleInfoUpdate, so the record gets the id
            // already given to callers. The id is then cleared in the same block, so a later call
            // receives a new id.
            aRecord.setID(scheduleInfoUpdate());
            // a new record is set up
            this.record = aRecord;
            // from here a new update can be scheduled
            this.scheduled = null;
        }

        List<StorageInfoRecord> list = null;
        synchronized (this.storageLock) {
            list = new ArrayList<StorageInfoRecord>(this.storageInfoRecords);
        }
        // The same trimming as for the garbage collector history: at most 10 records, with the
        // oldest dropped first.
        while (list.size() >= MAX_STORAGE_INFO_RECORD_SIZE) {
            list.remove(0);
        }
        list.add(aRecord);
        synchronized (this.storageLock) {
            this.storageInfoRecords = list;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StorageInfoRecord> getStorageInfoHistory() throws RSException {
        List<StorageInfoRecord> list = null;
        synchronized (this.storageLock) {
            list = new ArrayList<StorageInfoRecord>(this.storageInfoRecords);
        }
        return list;
    }

    /**
     * @param aSystemService
     *            The systemService to set.
     */
    public void setSystemService(SystemService aSystemService) {
        this.systemService = aSystemService;
    }

    /**
     * @param aStorageService
     *            The storageService to set.
     */
    public void setStorageService(StorageService aStorageService) {
        this.storageService = aStorageService;
    }

    /**
     * @param aMonitorService
     *            The monitorService to set.
     */
    public void setMonitorService(StorageItemMonitorService aMonitorService) {
        this.monitorService = aMonitorService;
    }

    /**
     * @param aStorageItemGarbageCollector
     *            The storageItemGarbageCollector to set.
     */
    public void setStorageItemGarbageCollector(StorageItemGarbageCollector aStorageItemGarbageCollector) {
        this.storageItemGarbageCollector = aStorageItemGarbageCollector;
    }

    /**
     * @param aBucketRegistry
     *            The bucketRegistry to set.
     */
    public void setBucketRegistry(BucketRegistry aBucketRegistry) {
        this.bucketRegistry = aBucketRegistry;
    }

    /**
     * @param aTxManager
     *            The txManager to set.
     */
    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
        this.txManager = aTxManager;
    }

    /**
     * @param aStorageItemDAO
     *            The dAO to set.
     */
    public void setStorageItemDAO(StorageItemDAO aStorageItemDAO) {
        this.storageItemDAO = aStorageItemDAO;
    }

    /**
     * @param aMonitorDAO
     *            The monitorDAO to set.
     */
    public void setMonitorDAO(StorageItemMonitorDAO aMonitorDAO) {
        this.monitorDAO = aMonitorDAO;
    }

}
