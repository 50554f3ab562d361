/*
 * Strips the trailing unit suffix "mm" or "g" from a measurement string and returns the remaining
 * number text, unconverted. Both public methods take the same steps: reject null, trim and
 * lowercase, require the suffix, cut it off, trim again, then test-parse.
 */
package de.welreren.rs.workspace.util;

public class DimensionUtil
{
    private static final String MM = "mm";
    private static final String G = "g";

    public static String getMMWithoutDimension( final String aValue )
    {
        if ( aValue == null )
        {
            throw new IllegalArgumentException( "no value" );
        }

        // Lowercasing makes the suffix check case-insensitive, so " 12 MM " is accepted.
        String result = aValue.trim().toLowerCase();

        if ( !result.endsWith( MM ) )
        {
            throw new IllegalArgumentException( "expected dimension " + MM + " not found at end of value[" + aValue + "]" );
        }

        // A value that is only the suffix, such as "mm", leaves no number to check.
        if ( result.length() <= MM.length() )
        {
            throw new IllegalArgumentException( "no number found in value[" + aValue + "]" );
        }

        result = result.substring( 0, result.length() - MM.length() );

        // The second trim drops the space between number and unit, e.g. "12.5 mm" becomes "12.5 "
        // and then "12.5".
        result = result.trim();

        try
        {
            // The parse only checks the text, and the trimmed string is returned, so "007" stays
            // "007".
            Double.parseDouble( result );
        }
        catch ( NumberFormatException ex )
        {
            throw new IllegalArgumentException( "no number found in value[" + aValue + "]" );
        }

        return result;
    }

    public static String getGWithoutDimension( final String aValue )
    {
        if ( aValue == null )
        {
            throw new IllegalArgumentException( "no value" );
        }

        String result = aValue.trim().toLowerCase();

        // Any value ending in g passes this step, e.g. "12mg"; the parse then rejects the leftover
        // "12m".
        if ( !result.endsWith( G ) )
        {
            throw new IllegalArgumentException( "expected dimension " + G + " not found at end of value[" + aValue + "]" );
        }

        if ( result.length() <= G.length() )
        {
            throw new IllegalArgumentException( "no number found in value[" + aValue + "]" );
        }

        result = result.substring( 0, result.length() - G.length() );

        result = result.trim();

        try
        {
            Double.parseDouble( result );
        }
        catch ( NumberFormatException ex )
        {
            throw new IllegalArgumentException( "no number found in value[" + aValue + "]" );
        }

        return result;
    }
}
