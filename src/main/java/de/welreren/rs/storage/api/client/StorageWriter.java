/*
 * Write-side client handle for one new item. Construction allocates the item through
 * StorageService using the hint, gets a StorageDataWriter for it, and keeps only the item ID. Each
 * store variant fetches the item by ID, records the file name, updates the item and then writes
 * the data. The transfer ends with commit, which also passes extra properties, or with rollback.
 * Meanwhile isTransferred polls the service status and protract forwards the ID to the service.
 */
package de.welreren.rs.storage.api.client;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.io.StorageDataWriter;
import de.welreren.rs.storage.io.StorageDataWriterFactory;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class StorageWriter {
	private final String item;
	private final StorageService service;
	private final StorageDataWriter writer;

	public StorageWriter(final StorageService aService, final StorageDataWriterFactory aWriterFactory, final StorageItemAllocateHint aHint) throws RSStorageException {
		super();
		
		service = aService;

		final StorageItem i = service.allocate(aHint);
		item = i.getID();
		writer = aWriterFactory.getWriter(i);
	}
	
	public String store(final File aFile, final String aName) throws RSStorageException {
		final StorageItem i = service.getByID(item);

		i.setFileName(aName);
		// The name is saved before the data is written, so if the write fails the allocated item
		// still carries the name.
		service.update(i);
		writer.writeData(aFile);
		return item;
	}

	public String store(final File aFile) throws RSStorageException {
		final StorageItem i = service.getByID(item);

		// The name defaults to the file's own name, without its directory path.
		i.setFileName(aFile.getName());
		service.update(i);
		writer.writeData(aFile);
		return item;
	}
	
	public String store(final InputStream aInStream, final String aFileName) throws RSStorageException {
		final StorageItem i = service.getByID(item);

		i.setFileName(aFileName);
		service.update(i);
		
		writer.writeData(aInStream);
		return item;
	}
	
	public void interrupt() throws RSStorageException {
		writer.interrupt();
	}
	
	public void protract() throws RSStorageException {
		service.protract(item);
	}
	
	public String commit(final Properties aProperties) throws RSStorageException {
		// Commit and rollback both interrupt the writer first; if interrupt throws, the service is
		// not called.
		writer.interrupt();
		service.commit(item, aProperties);
		return item;
	}
	
	public void rollback() throws RSStorageException {
		writer.interrupt();
		service.rollback(item);
	}
	
	public boolean isTransferred() throws RSStorageException {
		final StorageItemStatus state = service.getStatus(item);
		
		// Only TRANSFER_COMPLETE and TRANSFER_ACTIVE are valid while polling: complete returns
		// true, active returns false, and any other status throws with the status in the message.
		if(state.equals(StorageItemStatus.TRANSFER_COMPLETE)) {
			return true;
		} else if(state.equals(StorageItemStatus.TRANSFER_ACTIVE)) {
			return false;
		} else {
			throw new RSStorageException(new StringBuilder("no transfer active, status is[").append(state).append("]").toString());
		}
	}
}
