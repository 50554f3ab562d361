package de.welreren.rs.auth.util;

import de.welreren.rs.auth.service.user.UserPasswordServiceImpl;

public class PWHashCalculator {
	
	/**
	 * Prints the first argument and its hash separated by a colon; throws when no argument is
	 * given.
	 */
	public static void main(String[] aArgs) throws Throwable {
		UserPasswordServiceImpl service = new UserPasswordServiceImpl();
		service.setSalt("<SALT>");
		System.out.println(aArgs[0] + ":" + service.hashPassword(aArgs[0]));
	}

}
