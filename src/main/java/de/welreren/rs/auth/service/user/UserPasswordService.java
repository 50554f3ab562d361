package de.welreren.rs.auth.service.user;

import de.welreren.rs.core.api.RSException;

/**
 * Service for user-password-handling.
 */
public interface UserPasswordService {
	/**
	 * Hash the given password.
	 * @param aPassword the password
	 * @return the hashed password
	 * @throws RSException on any error
	 */
	String hashPassword(String aPassword) throws RSException;
	/**
	 * Test if the given password has a 
	 * valid password-strength.
	 * @param aPassword the password to test
	 * @throws RSException on any error or invalid password
	 */
	void checkPasswordStrength(String aPassword) throws RSException;
	/**
	 * Create a initial password.
	 * @return the password
	 * @throws RSException on any error
	 */
	String createInitialPassword() throws RSException;
}
