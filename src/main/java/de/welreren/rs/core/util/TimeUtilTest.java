/*
 * Prints the formatted delta for a start time a random 0 to 1000 seconds ago.
 */
package de.welreren.rs.core.util;

public class TimeUtilTest {

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis() - (long) (Math.random() * 1000 * 1000);
        System.out.println( TimeUtil.getTimeDeltaInSeconds( start ) );
    }
}
