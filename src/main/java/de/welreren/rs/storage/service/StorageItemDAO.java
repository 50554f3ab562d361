package de.welreren.rs.storage.service;

import de.welreren.rs.storage.api.StorageItem;

import java.util.List;

/**
 * This is the storage data access object to deal with the database.
 */
public interface StorageItemDAO {

    /**
     * Insert the specified record.
     *
     * @param aItem
     *            The item to insert.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void insert(StorageItem aItem) throws Exception;

    /**
     * Select the specified record.
     *
     * @param aID
     *            The id of the file element.
     * @return The file or null if it does not exist.
     * @exception Exception
     *                In case of an unspecific error.
     */
    StorageItem selectByID(String aID) throws Exception;

    /**
     * Select all storageItem id´s.
     *
     * @return The list of String.
     * @exception Exception
     *                In case of an unspecific error.
     */
    List<String> selectAll() throws Exception;

    /**
     * Select the specified record and create an exclusive lock on it.<br>
     * This could be used if one thread is reading out the file to the datamodel and another thread reads in the file.
     *
     * @param aID
     *            The id of the needed file.
     * @return The file.
     * @exception Exception
     *                In case of an unspecific error.
     */
    StorageItem selectByIDForUpdate(String aID) throws Exception;

    /**
     * Select all records the commit of which is expired.
     *
     * @return The list of records.
     * @exception Exception
     *                In case of an unspecific error.
     */
    List<StorageItem> selectByNotCommittedExpired() throws Exception;

    /**
     * Update the specified record.
     *
     * @param aItem
     *            The item to update.
     * @exception Exception
     *                In case of an unspecific error.
     */
    void update(StorageItem aItem) throws Exception;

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
     * Call in case of the duty to lock the whole storagetable.
     *
     * @throws Exception
     *             in case of an error.
     */
    public void getExclusiveLock() throws Exception;
}
