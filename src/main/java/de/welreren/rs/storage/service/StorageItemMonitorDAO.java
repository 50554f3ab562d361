package de.welreren.rs.storage.service;

import de.welreren.rs.storage.api.StorageItemMonitor;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * DAO to deal with the database.
 */
public interface StorageItemMonitorDAO {

    /**
     * Insert the specified record.
     *
     * @param aMonitor
     *            The monitor to insert.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void insert(StorageItemMonitor aMonitor) throws Exception;

    /**
     * Insert the specified records.
     *
     * @param aMonitors
     *            The monitors to insert.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void insert(Map<String, StorageItemMonitor> aMonitors) throws Exception;

    /**
     * Select the specified record.
     *
     * @param aID
     *            The id of the monitor.
     * @return The monitor or null if not found.
     * @exception Exception
     *                In case of an unspecific error.
     */
    StorageItemMonitor selectByID(String aID) throws Exception;

    /**
     * Select the ids of all records not updated since the given time.
     *
     * @param aTime
     *            The point in time to include.
     * @return The list of records.
     * @exception Exception
     *                In case of an unspecific error.
     */
    List<String> selectByUpdated(Date aTime) throws Exception;

    /**
     * Select the ids of all storage items which have no monitor.
     *
     * @return The list of records.
     * @exception Exception
     *                In case of an unspecific error.
     */
    List<String> selectByItemDifference() throws Exception;

    /**
     * Returns all monitor id´s of the database.
     *
     * @return The list of id´s.
     * @exception Exception
     *                In case of an unspecific error.
     */
    List<String> selectAll() throws Exception;

    /**
     * Update the specified record.
     *
     * @param aMonitor
     *            The monitor to update.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void update(StorageItemMonitor aMonitor) throws Exception;

    /**
     * Update all the specified records.
     *
     * @param aMonitors
     *            The monitors to update.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void update(Map<String, StorageItemMonitor> aMonitors) throws Exception;

    /**
     * This method updates all monitors to update time now.<br>
     * Should be used in cluster mode since then there could be updates in the monitor table between read and update.
     * Should be used as a single statement with no other statement right before or after.
     *
     * @throws Exception
     *             In case of an unspecific error.
     */
    public void touchAll() throws Exception;

    /**
     * Delete the specified record.
     *
     * @param aID
     *            The id.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void delete(String aID) throws Exception;

    /**
     * Gets an exclusive lock on the database.<br>
     * Call in case of the duty to lock the whole storagemonitortable.
     *
     * @throws Exception
     *             in case of an error.
     */
    public void getExclusiveLock() throws Exception;

}
