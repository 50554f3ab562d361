package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;

/**
 * Interface for readers. It provides a mechanism to define the special
 * medium that will hold the read access to data files.<br>
 * <br>
 */
public interface StorageDataReaderFactory {

	/**
	 * Returns a reader bound to the given item.
	 */
	public StorageDataReader getReader(StorageItem aItem) throws RSStorageException;

}
