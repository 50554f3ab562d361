package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;

import java.io.File;
import java.io.InputStream;

/**
 * Writes the data of a storage item.<br>
 * <br>
 */
public interface StorageDataWriter {

	/**
	 * Stores the complete content for the writer's item.
	 */
	public void writeData(File aFile) throws RSStorageException;

	public void writeData(InputStream aInStream) throws RSStorageException;

	/**
	 * Asks a running or pending write to stop.
	 */
	public void interrupt() throws RSStorageException;

}
