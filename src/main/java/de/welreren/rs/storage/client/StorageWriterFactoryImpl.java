/*
 * Creates StorageWriter objects from allocation hints, handing each one the StorageService and
 * StorageDataWriterFactory set by the injection setters; start and stop only log.
 */
package de.welreren.rs.storage.client;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.io.StorageDataWriterFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageWriterFactoryImpl implements StorageWriterFactory {
	//
	// members 
	//
	private Log log = LogFactory.getLog( this.getClass() );
	/**
	 * Shared by every writer this factory creates.
	 */
	private StorageService service;
	private StorageDataWriterFactory writerFactory;

	public void start() throws Exception { 
		log.info( "started" );
	}

	public void stop() {
		log.info( "stopped" );
	}

	/* (non-Javadoc)
	 * @see de.welreren.rs.storage.api.client.StorageWriterFactory#getWriter(de.welreren.rs.storage.api.StorageItemAllocateHint)
	 */
	public StorageWriter getWriter( final StorageItemAllocateHint aHint ) throws RSStorageException { 
		// A new writer is built on every call and the hint is passed through unread; if the
		// setters have not run, null collaborators are passed in.
		return new StorageWriter( service, writerFactory, aHint );
	}

//
// spring injection
//

	public void setService( final StorageService aService ) {
		this.service = aService;
	}

	public void setWriterFactory( final StorageDataWriterFactory aWriterFactory ) {
		this.writerFactory = aWriterFactory;
	}
}
