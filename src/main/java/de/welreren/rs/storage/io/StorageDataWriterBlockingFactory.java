/*
 * Builds a new StorageDataWriterBlocking on every call from the StorageService and BucketRegistry
 * set through its setters; start and stop only log. Writers are never cached, so each caller gets
 * its own interrupt flag. Both setters must run before getWriter, because the writer dereferences
 * both collaborators.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.service.BucketRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for a local-file-write-medium.<br>
 * <br>
 */
public class StorageDataWriterBlockingFactory implements StorageDataWriterFactory {

	private Log log = LogFactory.getLog(getClass());

	private StorageService storageService;
	private BucketRegistry bucketRegistry;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public StorageDataWriter getWriter(StorageItem aItem) throws RSStorageException {
		StorageDataWriter dataWriter = new StorageDataWriterBlocking(storageService, bucketRegistry, aItem);
		return dataWriter;
	}

	public void setStorageService(StorageService aStorageService) {
		storageService = aStorageService;
	}

	public void setBucketRegistry(BucketRegistry aBucketRegistry) {
		bucketRegistry = aBucketRegistry;
	}

}
