package de.welreren.rs.server.http.data;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * The http status exception for all known errors and http exceptions.
 */
public abstract class HttpStatusException extends ServletException {
	/**
	 * The generated serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Mutable per exception; a repeated header name overwrites the earlier value, and the getter
	 * returns this same live map.
	 */
	private Map<String, String> responseHeaders = new HashMap<String, String>();

	/**
	 * @return The http error code.
	 */
	public abstract int getHttpCode();

	/**
	 * Constructor.
	 * 
	 * @param aMessage
	 *        The message.
	 */
	public HttpStatusException(String aMessage) {
		super(aMessage);
	}

	/**
	 * @param aT
	 */
	public HttpStatusException(Throwable aT) {
		super(aT);
	}

	/**
	 * @param aMessage
	 * @param aT
	 */
	public HttpStatusException(String aMessage, Throwable aT) {
		super(aMessage, aT);
	}

	/**
	 * Returns this so headers can be chained onto a new exception before it is thrown.
	 */
	public HttpStatusException withHeader(String aHeader, String aValue) {
		this.responseHeaders.put(aHeader, aValue);
		return this;
	}

	/**
	 * @return the responseHeaders
	 */
	public Map<String, String> getResponseHeaders() {
		return this.responseHeaders;
	}
}
