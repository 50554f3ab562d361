/*
 * Creates StorageReader objects for single item ids, handing each one the StorageService and
 * StorageDataReaderFactory set by the injection setters; start and stop only log.
 */
package de.welreren.rs.storage.client;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.io.StorageDataReaderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageReaderFactoryImpl implements StorageReaderFactory {
	//
	// members 
	//
	private Log log = LogFactory.getLog( this.getClass() );
	/**
	 * Shared by every reader this factory creates.
	 */
	private StorageService service;
	private StorageDataReaderFactory readerFactory;

	public void start() throws Exception { 
		log.info( "started" );
	}

	public void stop() {
		log.info( "stopped" );
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.storage.api.client.StorageReaderFactory#getReader(java.lang.String)
	 */
	public StorageReader getReader( final String aItemID ) throws RSStorageException { 
		// A new reader is built on every call, with no check of the id here; if the setters have
		// not run, null collaborators are passed in.
		return new StorageReader( service, readerFactory, aItemID );
	}

//
// spring injection
//

	public void setService( final StorageService aService ) {
		this.service = aService;
	}

	public void setReaderFactory( final StorageDataReaderFactory aReaderFactory ) {
		this.readerFactory = aReaderFactory;
	}
}
