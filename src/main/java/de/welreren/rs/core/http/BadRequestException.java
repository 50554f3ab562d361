/*
 * Exception for a bad HTTP request. Every constructor sets the code rs.http.bad-request, and add
 * and code return this so calls can be chained.
 */
package de.welreren.rs.core.http;

import de.welreren.rs.core.api.RSException;

/**
 * exception for a bad http-request, code = rs.http.bad-request
 */
public class BadRequestException extends RSException {
	private static final long serialVersionUID = 1L;

	public BadRequestException(String aMessage) {
		super(aMessage);
		setCode("rs.http.bad-request");
	}

	public BadRequestException(Throwable aT) {
		super("bad http-request", aT);
		setCode("rs.http.bad-request");
	}

	public BadRequestException(String aMessage, Throwable aT) {
		super(aMessage, aT);
		setCode("rs.http.bad-request");
	}

	@Override
	public BadRequestException add(String aKey, String aValue) {
		// Properties is a Hashtable and rejects null values, so a null value is stored as the text
		// undefined.
		getProperties().setProperty(aKey, aValue == null ? "undefined" : aValue);
		return this;
	}

	@Override
	public BadRequestException code(String aCode) {
		setCode(aCode);
		return this;
	}
}
