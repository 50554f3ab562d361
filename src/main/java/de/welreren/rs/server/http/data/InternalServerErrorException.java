package de.welreren.rs.server.http.data;

import javax.servlet.http.HttpServletResponse;

/**
 * 500 Internal server error.
 */
public class InternalServerErrorException extends HttpStatusException {
	/**
	 * The generated serial version id.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param aMessage
	 */
	public InternalServerErrorException(String aMessage) {
		super(aMessage);
	}

	/**
	 * @param aT
	 */
	public InternalServerErrorException(Throwable aT) {
		super(aT);
	}

	/**
	 * @param aMessage
	 * @param aT
	 */
	public InternalServerErrorException(String aMessage, Throwable aT) {
		super(aMessage, aT);
	}

	/**
	 * @see de.welreren.rs.server.http.data.HttpStatusException#getHttpCode()
	 */
	@Override
	public int getHttpCode() {
		// processException falls back to this type for every exception that is not already an
		// HttpStatusException, so those all end as status 500.
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

}
