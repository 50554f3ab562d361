package com.welreren.oms.util;

/**
 * Common functions that help when dealing with threads
 */
public class Threads {
	
	/**
	 * sleep the current thread without having to deal with an interrupted exception
	 * @param aMillis time to sleep (same units as sleep)
	 */
	public static void sleepSilently(long aMillis) {
		try {
			Thread.sleep(aMillis);
		} catch (InterruptedException e) {
			// swallow
		}
	}
}
