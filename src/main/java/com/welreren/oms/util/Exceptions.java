package com.welreren.oms.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility class for dealing with exceptions
 */
public class Exceptions {

	/**
	 * transform a given throwable stack trace into a string
	 * @param aError throwable to get stack trace from
	 * @return stack trace as string
	 */
	public static String getStackTrace(Throwable aError) {
		StringWriter sw = new StringWriter();
		aError.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
}
