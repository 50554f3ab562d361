/*
 * Formats elapsed milliseconds as seconds with up to three decimals in the default locale, so 1500
 * ms gives 1.5; the one-argument form measures up to now.
 */
package de.welreren.rs.core.util;

import java.text.DecimalFormat;

public class TimeUtil {

    public static String getTimeDeltaInSeconds(long aTime) {
        return new DecimalFormat( "###.###" ).format( (System.currentTimeMillis() - aTime) / 1000f );
    }

    public static String getTimeDeltaInSeconds(long aStartTime, long aStopTime) {
        return new DecimalFormat( "###.###" ).format( (aStopTime - aStartTime) / 1000f );
    }
}
