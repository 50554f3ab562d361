/*
 * Creates a StorageWriter for an allocation hint, hiding how the service and the data writer are
 * wired.
 */
package de.welreren.rs.storage.api.client;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItemAllocateHint;

public interface StorageWriterFactory {
	
	StorageWriter getWriter(StorageItemAllocateHint aHint) throws RSStorageException;
	
}
