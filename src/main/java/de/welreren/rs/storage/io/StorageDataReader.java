package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;

import java.io.File;

/**
 * Provides information and the mechanism to read the stored data.<br>
 * <br>
 */
public interface StorageDataReader {

	/**
	 * Provides the previously stored data.<br>
	 * <br>
	 * @throws RSStorageException if operation can not be completed.
	 */

	public File readData() throws RSStorageException;

	/**
	 * Checks the current status of the data. It only acknowledges the
	 * data is available after the data has completely been received.
	 * It will return <code>false</code> if no data is available or the
	 * transfer is active.
	 * 
	 * @return <code>boolean</code> flag, <code>true</code> if data was recieved
	 * completely, <code>false</code> otherwise.<br>
	 */
	
	public boolean isDataAvailable();

}
