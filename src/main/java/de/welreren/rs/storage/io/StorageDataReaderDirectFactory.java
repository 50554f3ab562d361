/*
 * Creates a new StorageDataReaderDirect for each item, and every reader shares the one injected
 * BucketRegistry; start and stop only log. setBucketRegistry must be called before readers are
 * used, because readData dereferences the registry and would fail on null.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.service.BucketRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for a local read-medium.<br>
 * <br>
 */
public class StorageDataReaderDirectFactory implements StorageDataReaderFactory {

	private Log log = LogFactory.getLog(getClass());

	private BucketRegistry bucketRegistry;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public StorageDataReader getReader(StorageItem aItem) throws RSStorageException {
		StorageDataReader dataReader = new StorageDataReaderDirect(bucketRegistry, aItem);
		return dataReader;
	}

	public void setBucketRegistry(BucketRegistry aBucketRegistry) {
		bucketRegistry = aBucketRegistry;
	}

}
