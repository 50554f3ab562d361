/*
 * Creates a StorageReader for an item ID, hiding the service wiring.
 */
package de.welreren.rs.storage.api.client;

import de.welreren.rs.storage.api.RSStorageException;

public interface StorageReaderFactory {
	StorageReader getReader(String aItem) throws RSStorageException;
}
