/*
 * Storage exception whose message embeds the id in brackets. For example, id a1 gives "unknown
 * storage item id[a1]" and a null id gives "unknown storage item id[null]"; the second constructor
 * also keeps the cause.
 */
package de.welreren.rs.storage.api.service;

import de.welreren.rs.storage.api.RSStorageException;

public class StorageItemUnknownException extends RSStorageException {
	private static final long serialVersionUID = 1L;

	public StorageItemUnknownException( final String aID ) {
		super( new StringBuilder("unknown storage item id[").append(aID).append("]").toString() );
	}
	
	public StorageItemUnknownException( final String aID, final Throwable aT ) {
		super( new StringBuilder("unknown storage item id[").append(aID).append("]").toString(), aT );
	}
}
