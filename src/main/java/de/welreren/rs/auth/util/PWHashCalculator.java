/*
 * Command-line helper that prints its first argument, a colon and the hash UserPasswordServiceImpl
 * computes for it, using a salt taken from the system property or, failing that, from the
 * rs.server.properties resource.
 */
package de.welreren.rs.auth.util;

import de.welreren.rs.auth.service.user.UserPasswordServiceImpl;

import java.util.Properties;

public class PWHashCalculator {
	
	public static void main(String[] aArgs) throws Throwable {
		UserPasswordServiceImpl service = new UserPasswordServiceImpl();
		// the salt of the server's settings (rs.server.properties), a system property wins
		Properties settings = new Properties();
		settings.load(PWHashCalculator.class.getResourceAsStream("/rs.server.properties"));
		service.setSalt(System.getProperty("rs.server.password.salt", settings.getProperty("rs.server.password.salt")));
		// At least one argument is required; without one, aArgs[0] throws
		// ArrayIndexOutOfBoundsException.
		System.out.println(aArgs[0] + ":" + service.hashPassword(aArgs[0]));
	}

}
