/*
 * Sleeps a random time from aMin up to, but excluding, aMax milliseconds.
 */
package de.welreren.rs.core.util;

public class ThreadUtil {

    public static void sleep(long aMin, long aMax) throws Exception {
        assert (aMax >= aMin);
        Thread.sleep( aMin + (long) (Math.random() * (aMax - aMin)) );
    }
}
