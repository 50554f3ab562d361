/*
 * Builds a new StorageDataWriterHTTP for each item and configures it from the StorageService,
 * target URL and connection timeout given to this factory; start and stop only log. Settings
 * changed through the setters affect only writers created afterwards.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for the HTTP-receiver-medium.<br>
 * <br>
 */
public class StorageDataWriterHTTPFactory implements StorageDataWriterFactory {

	private Log log = LogFactory.getLog(getClass());

	private StorageService storageService;
	private String url;
	/**
	 * The value is in milliseconds and is passed to each writer as the HTTP connection-setup
	 * timeout.
	 */
	private int connectionTimeout = 1200000; // 20min

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() {
		log.info("stopped");
	}

	public StorageDataWriter getWriter(StorageItem aItem) throws RSStorageException {
		StorageDataWriterHTTP dataWriter = new StorageDataWriterHTTP();
		dataWriter.setStorageService(storageService);
		dataWriter.setItem(aItem);
		dataWriter.setUrl(url);
		dataWriter.setConnectionTimeout(connectionTimeout);
		return dataWriter;
	}

	public void setStorageService(StorageService aStorageService) {
		storageService = aStorageService;
	}

	public void setUrl(String aUrl) {
		url = aUrl;
	}

	public void setConnectionTimeout(int aConnectionTimeout) {
		connectionTimeout = aConnectionTimeout;
	}

}
