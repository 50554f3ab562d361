/*
 * Exception type for storage failures; its four constructors pass the message and cause straight
 * to RSException, so callers can catch storage errors separately.
 */
package de.welreren.rs.storage.api;

import de.welreren.rs.core.api.RSException;

public class RSStorageException extends RSException {
	private static final long serialVersionUID = 1L;

	public RSStorageException() {
		super();
	}

	public RSStorageException(final String aMessage) {
		super(aMessage);
	}

	public RSStorageException(final Throwable aThrowable) {
		super(aThrowable);
	}

	public RSStorageException(final String aMessage, final Throwable aThrowable) {
		super(aMessage, aThrowable);
	}
}
