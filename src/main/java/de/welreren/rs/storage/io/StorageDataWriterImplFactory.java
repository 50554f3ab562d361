/*
 * Creates a fresh StorageDataWriterImpl for each requested item, handing it the StorageService and
 * BucketRegistry that were injected through the setters.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.service.BucketRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default {@link StorageDataWriterFactory} implementation
 * for the {@link StorageDataWriter} data I/O interface:
 * Factory class for the {@link StorageDataWriterImpl}
 * to work with work files.
 */
public class StorageDataWriterImplFactory implements StorageDataWriterFactory {

  private Log log = LogFactory.getLog(getClass());

  private StorageService storageService;
  private BucketRegistry bucketRegistry;

  public void start() throws Exception {
    log.info("started");
  }
  public void stop() {
    log.info("stopped");
  }

  @Override
  public StorageDataWriter getWriter(StorageItem aItem) throws RSStorageException {
    // Both setters must run before this call. Otherwise the writer receives null references and
    // fails once it sets a status or resolves a bucket.
    return new StorageDataWriterImpl(storageService, bucketRegistry, aItem);
  }

  public void setStorageService(StorageService aStorageService) {
    storageService = aStorageService;
  }

  public void setBucketRegistry(BucketRegistry aBucketRegistry) {
    bucketRegistry = aBucketRegistry;
  }
}
