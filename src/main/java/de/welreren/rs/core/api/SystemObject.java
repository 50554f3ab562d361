/*
 * Shared constants: three key names and a one-minute increment in milliseconds.
 */
package de.welreren.rs.core.api;

public interface SystemObject
{
	public static long EXPIRE_INCREMENT = 60 * 1000L;

	public static final String TOKEN = "token";
	public static final String CREATED = "created";
	public static final String EXPIRES = "expires";
}
