/*
 * Read-side client handle for one stored item. The constructor looks up the item through
 * StorageService, accepts it only when its status is COMMITTED, and gets a StorageDataReader for
 * it from the factory. Callers then check isDataAvailable or call load, which returns the data as
 * a File from that reader.
 */
package de.welreren.rs.storage.api.client;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageItemUnknownException;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.io.StorageDataReader;
import de.welreren.rs.storage.io.StorageDataReaderFactory;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.io.File;

public class StorageReader {
	private final StorageItem item;
	private final StorageService service;
	private final StorageDataReader reader;
	private final String fileName;
	
	public StorageReader(final StorageService aService, final StorageDataReaderFactory aReaderFactory, final String aItem) throws RSStorageException {
		super();
		
		service = aService;
		item = service.getByID(aItem);
		
		if(item != null) {
			// Any other status, including null, is rejected with a message that names the status;
			// an unknown ID raises StorageItemUnknownException instead.
			if(item.getStatus() != null && item.getStatus().equals(StorageItemStatus.COMMITTED)) {
				fileName = item.getFileName();
				reader = aReaderFactory.getReader(item);
			} else {
				throw new RSStorageException(new StringBuilder("invalid status of storage item[").append(item.getStatus()).append("]").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} else {
			throw new StorageItemUnknownException(aItem);
		}
	}
	
	/**
	 * Returns the item found at construction, without a new lookup.
	 */
	public StorageItem getItem() throws RSStorageException {
		return item;
	}
	
	public File load() throws RSStorageException {
		if(isDataAvailable()) {
			return reader.readData();
		} else {
			// load throws instead of returning null when the reader reports that no data is
			// available.
			throw new RSStorageException("data not available");
		}
	}

	public String getFileName() {
		return fileName;
	}
	
	public boolean isDataAvailable() {
		return reader.isDataAvailable();
	}
}
