/*
 * Reads an item's data from the local bucket that the BucketRegistry assigns to it, and throws
 * RSStorageException when the localized file is absent. isDataAvailable always answers true, so
 * the only readiness test is the existence check inside readData.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.service.BucketRegistry;

import java.io.File;

/**
 * Data reader to get the data locally.<br>
 * <br>
 */
public class StorageDataReaderDirect implements StorageDataReader {

	private final BucketRegistry bucketRegistry;
	private final StorageItem item;

	public StorageDataReaderDirect(BucketRegistry aBucketRegistry, StorageItem aItem) throws RSStorageException {
		item = aItem;
		bucketRegistry = aBucketRegistry;
	}

	public File readData() throws RSStorageException {
		File file = bucketRegistry.getAssigned(item).localizeForRead(item.getID());
		if (!file.exists()) {
			throw new RSStorageException("file does not exist["+file.getAbsolutePath()+"]");
		}
		return file;
	}

	public boolean isDataAvailable() {
		return true;
	}

}
