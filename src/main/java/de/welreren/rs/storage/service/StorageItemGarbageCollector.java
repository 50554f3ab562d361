package de.welreren.rs.storage.service;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.storage.api.service.StorageService;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;

/**
 * Every storageItem can have one or more {@link StorageItemMonitor}s. Every <code>protraction()</code> on the
 * StorageMonitorService will update the updated time of the linked monitor. If a storage-item was once a monitor, every
 * <code>delete()</code> will remove the linked monitor for that item on the StorageMonitorService. This implementation
 * of garbagecollector is the simplest: it deletes all storage-items (active or inactive) whose linked monitor´s
 * lastupdated-date is older than now - expireTime.<br>
 * <p>
 * In this case the updated-attribute on the monitor indicates the time when it was linked with a storage-item the last
 * time. The only problem could be the wrong manual configuration of an external system: If an external system is
 * forgotten or not information on new storage-items are updated, the active storage-item could be deleted by the
 * garbagecollector. There is a warning in place for this usecase.
 */
public class StorageItemGarbageCollector extends RSService<StorageGCRecord> implements Runnable {

    /** The system service. */
    private SystemService systemService;

    /** The storage item monitor DAO. */
    private StorageItemMonitorDAO storageItemMonitorDAO;

    /** The storage service. */
    private StorageService storageService;

    /** The storage item monitor service. */
    private StorageItemMonitorService storageItemMonitorService;

    /** The Transaction manager is responsible for processing duties atomic integrated. */
    private AbstractPlatformTransactionManager txManager;

    /** The protractionMonitor enables the garbagecollector to ensure not deleting due to missing protractions. */
    private StorageItemProtractionMonitor protractionMonitor;

    /**
     * The expire-time contains the time in milliseconds after which storage-items with their own expiration removed.
     */
    private long expireTime = 60 * 60 * 1000; // one hour is the default

    /** The interrupted flag is used at the end of every collection loop. */
    private volatile boolean interrupted = false;

    /** The scheduled flag is used to start the collector in a synchronized way. */
    private volatile boolean scheduled = false;

    /** The information about the latest run. */
    private StorageGCRecord record;

    /**
     * The delay in milliseconds after every item processed by the storage synchronization.
     */
    private long syncStorageProcessingDelay = 0;

    /**
     * @return The updated item IDs.
     * @throws Throwable
     *             In case of an undefined error.
     */
    private List<String> selectExpiredMonitors() throws Throwable {

        // The read-only transaction is committed on success, and rolled back with the error
        // rethrown on failure.
        TransactionStatus txState = JDBCUtil.getTransaction(this.txManager, true);
        try {
            // The cutoff is now minus expireTime. With the default of 3600000 ms, this selects
            // monitors that have not been updated within the last hour.
            List<String> list = this.storageItemMonitorDAO.selectByUpdated(new Date(System.currentTimeMillis() - this.expireTime));
            this.txManager.commit(txState);
            return list;
        } catch (Throwable t) {
            this.txManager.rollback(txState);
            throw t;
        }
    }

    /**
     * @return The storage item IDs.
     * @throws Throwable
     *             In case of an undefined error.
     */
    private List<String> selectByItemDifference() throws Throwable {

        TransactionStatus txState = JDBCUtil.getTransaction(this.txManager, true);
        try {
            // These are the ids of storage items that have no monitor.
            List<String> list = this.storageItemMonitorDAO.selectByItemDifference();
            this.txManager.commit(txState);
            return list;
        } catch (Throwable t) {
            this.txManager.rollback(txState);
            throw t;
        }
    }

    /**
     * This counterpart to the storage creates unprotracted items for all existing storage items that has no monitor. It
     * solves the problem when the storage is no longer sychronous with the monitor, since it creates monitors for
     * orphaned items.
     */
    public void syncStorageAndMonitor() {
        try {
            List<String> items = selectByItemDifference();
            for (String missingItem : items) {
                // A failure to add one item is logged and the loop continues with the next.
                try {
                    this.storageItemMonitorService.add(missingItem);
                    this.log.info(new StringBuilder("added garbage storage-item[").append(missingItem).append("] as storage-monitor-sync").toString());
                } catch (Exception e) {
                    this.log.warn(new StringBuilder("can not add garbage storage-item[").append(missingItem).append("] as storage-monitor: ").append(e.getMessage()).
                            toString());
                }
                // The delay follows every item, including items whose add failed. A value of 0 or
                // less disables it.
                if (this.syncStorageProcessingDelay > 0) {
                    // lower cpu usage
                    Thread.sleep(this.syncStorageProcessingDelay);
                }
            }
        } catch (Throwable t) {
            this.log.error("can not sync storge-service and monitor-storage-service", t);
        }
    }

    /**
     * This implementation of garbage-collection handles only expired storageitems or monitors.
     */
    public void collectExpiredItems() {
        StorageGCRecordBuilder builder = null;
        try {
            // The builder exists before any work starts, so the finally block can publish a record
            // even if the selection fails. If getNextID throws, the builder stays null and no
            // record is fired.
            builder = new StorageGCRecordBuilder(this.systemService.getNextID());
            builder.start();

            this.log.info("storage-item garbage-collector started");

            List<String> items = selectExpiredMonitors();

            for (String itemID : items) {
                // The flag is checked before each item. The thrown exception is caught below, and
                // the finally block still publishes the items deleted up to this point.
                if (this.interrupted) {
                    // store what we collected up to now
                    throw new RuntimeException("garbage-collection interrupted");
                }
                try {
                    // An item that no longer exists is skipped and not counted.
                    StorageItem item = this.storageService.getByID(itemID);
                    if (item != null) {
                        this.storageService.delete(itemID);
                        builder.add(item);
                        this.log.info(new StringBuilder("deleted garbage storage-item[").append(itemID).append("]").toString());
                    }
                } catch (Exception e) {
                    this.log.warn(new StringBuilder("can not delete garbage storage-item[").append(itemID).append("]: ").append(e.getMessage()).toString());
                }
                // The monitor is deleted in its own try, so it is removed even when the item
                // delete failed. Such an item no longer has a monitor and is picked up by
                // syncStorageAndMonitor.
                try {
                    this.storageItemMonitorService.delete(itemID);
                    this.log.info(new StringBuilder("deleted garbage storage-item-monitor[").append(itemID).append("]").toString());
                } catch (Exception e) {
                    this.log.warn(new StringBuilder("can not delete garbage storage-item-monitor[").append(itemID).append("]: ").append(e.getMessage()).toString());
                }
            }
        } catch (Throwable t) {
            this.log.error("can not collect garbage storage-items", t);
        } finally {
            if (builder != null) {
                builder.stop();
                // The record is stored before it is fired, so getRecord already returns it when
                // listeners are notified.
                this.record = builder.record;
                this.log.info(new StringBuilder("storage-item garbage-collector stopped -> collected-items: ").append(this.record.getItems()).append(" collected-size: ").
                        append(this.record.getSize()).append(" time: ").append(this.record.getTime()).toString());
                fireCreated(this.record);
            }
        }
    }

    /**
     * Returns the last record synchronously.
     *
     * @return The record.
     */
    public StorageGCRecord getRecord() {
        return this.record;
    }

    /**
     * Sets the scheduled boolean to start the collection of garbage.
     */
    @SuppressWarnings("synthetic-access")
    public void scheduleGarbageCollector() {
        this.scheduled = true;
    }

    /** Sets the interrupted to true. */
    @SuppressWarnings("synthetic-access")
    public void interruptGC() {
        this.interrupted = true;
        this.log.info("*** INTERRUPTED ***");
    }

    /**
     * Start the garbage collection if not interrupted. Starting the collection process in this case means, that it is
     * scheduled by the calling inspector class. After finish scheduled is set to false.
     */
    @Override
    public void run() {
        // Once interruptGC has been called, run does nothing at all, whether or not a collection
        // is scheduled.
        if (!this.interrupted) {
            if (this.scheduled) {
                RSProperties properties = this.protractionMonitor.getOldestLastProtractReport();
                // The collection runs only if the oldest protraction report is younger than
                // expireTime. For example, with expireTime at 1 h and the oldest report 90 min
                // old, the run is skipped. The value at "time" is used as epoch milliseconds.
                if (System.currentTimeMillis() < this.expireTime + (Long) properties.get("time")) {
                    collectExpiredItems();
                } else {
                    this.log.warn(new StringBuilder("skipped garbage-collector-run due to missing storage-item-protract(s) [").append((String) properties.get("name")).
                            append("]").toString());
                }
                // The flag is cleared whether the run collected or was skipped, so a skipped run
                // needs a new schedule.
                this.scheduled = false;
            }
        }
    }

    /**
     * @param aSystemService
     *            The systemService to set.
     */
    public void setSystemService(SystemService aSystemService) {
        this.systemService = aSystemService;
    }

    /**
     * @param aStorageItemMonitorDAO
     *            The storageItemMonitorDAO to set.
     */
    public void setStorageItemMonitorDAO(StorageItemMonitorDAO aStorageItemMonitorDAO) {
        this.storageItemMonitorDAO = aStorageItemMonitorDAO;
    }

    /**
     * @param aStorageService
     *            The storageService to set.
     */
    public void setStorageService(StorageService aStorageService) {
        this.storageService = aStorageService;
    }

    /**
     * @param aStorageItemMonitorService
     *            The storageItemMonitorService to set.
     */
    public void setStorageItemMonitorService(StorageItemMonitorService aStorageItemMonitorService) {
        this.storageItemMonitorService = aStorageItemMonitorService;
    }

    /**
     * @param aTxManager
     *            The txManager to set.
     */
    public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
        this.txManager = aTxManager;
    }

    /**
     * @param aProtractionMonitor
     *            The protractionMonitor to set.
     */
    public void setProtractionMonitor(StorageItemProtractionMonitor aProtractionMonitor) {
        this.protractionMonitor = aProtractionMonitor;
    }

    /**
     * @param aExpireTime
     *            The expireTime to set.
     */
    public void setExpireTime(long aExpireTime) {
        this.expireTime = aExpireTime;
    }

    /**
     * @param aSyncStorageProcessingDelay
     *            The syncStorageProcessingDelay to set.
     */
    public void setSyncStorageProcessingDelay(long aSyncStorageProcessingDelay) {
        this.syncStorageProcessingDelay = aSyncStorageProcessingDelay;
    }

    /**
     * This is a builder supporting the storagegc-record while creating. Every wrapped method returns the builder
     * itself.
     */
    private static class StorageGCRecordBuilder {

        public final StorageGCRecord record = new StorageGCRecord();

        /**
         * @param aID
         *            This constructor sets the initialized given id into the record.
         */
        public StorageGCRecordBuilder(String aID) {
            this.record.setID(aID);
            this.record.init();
        }

        /**
         * This calls the setter for the start time property.
         *
         * @return The builder.
         */
        @SuppressWarnings("hiding")
        public StorageGCRecordBuilder start() {
            this.record.set("start", new Date());
            return this;
        }

        /**
         * This calls the setter for the stop time property.
         *
         * @return The builder.
         */
        @SuppressWarnings("hiding")
        public StorageGCRecordBuilder stop() {
            this.record.set("stop", new Date());
            // The time is derived from the start and stop values, so start must have been called
            // first.
            this.record.set("time", this.record.calculateTime());
            return this;
        }

        /**
         * This method will be called once for every garbage item. After the call the garbage items and garbage size
         * counter are increased.
         *
         * @param aItem
         *            The item containing the garbage attributes.
         * @return The builder.
         */
        @SuppressWarnings("hiding")
        public StorageGCRecordBuilder add(StorageItem aItem) {
            this.record.increment("items", 1L);
            // The size adds up the file sizes of the deleted items only.
            this.record.increment("size", aItem.getFileSize());
            return this;
        }
    }
}
