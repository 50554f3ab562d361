/*
 * Gives the current user and token, and looks up an email address for a given token; each call may
 * throw RSException.
 */
package de.welreren.rs.core.api.auth;

import de.welreren.rs.core.api.RSException;

public interface UserLocator {

	public String getCurrentUser() throws RSException;
	
	public String getCurrentToken() throws RSException;

	public String getEmailByToken(String aToken) throws RSException;
}
