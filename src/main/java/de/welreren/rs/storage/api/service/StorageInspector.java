/*
 * Declares operations to schedule a storage garbage collection or an info update, and to read the
 * latest record or the full history of each kind; every method may throw RSException.
 */
package de.welreren.rs.storage.api.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageInfoRecord;

import java.util.List;

public interface StorageInspector {

	public void scheduleGC() throws RSException;

	public String scheduleInfoUpdate() throws RSException;

	public StorageInfoRecord getLastStorageInfoRecord() throws RSException;

	public StorageGCRecord getLastStorageGCRecord() throws RSException;

	public List<StorageGCRecord> getStorageGCHistory() throws RSException;

	public List<StorageInfoRecord> getStorageInfoHistory() throws RSException;

}
