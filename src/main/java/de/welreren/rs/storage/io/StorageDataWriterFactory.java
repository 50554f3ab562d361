package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;

/**
 * Interface for a factory providing a mechanism to define the
 * special medium that will hold the write access to data.<br>
 * <br>
 */
public interface StorageDataWriterFactory {

	/**
	 * Returns a writer bound to the given item.
	 */
	public StorageDataWriter getWriter(StorageItem aItem) throws RSStorageException;

}
