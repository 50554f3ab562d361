/*
 * Command-line check of a result file: it finds the first line that starts with "threats",
 * ignoring case, splits it on colons and prints "true" to standard output when the second field is
 * 0, or otherwise a not-valid line with the file path. Parse problems go to standard error, not to
 * exceptions. main checks for exactly one existing file argument before calling convert.
 */
package de.welreren.rs.workspace.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UploadCheckResultConverter
{

    private static final String THREATS = "threats";


    private static void usage( final String aMessage )
    {
        System.err.println( "\n" );
        System.err.println( aMessage );
        System.err.println( "usage:" );
        System.err.println( "<result-file>" );
        System.err.println( "\n" );
    }

    public static void convert( File aResultFile ) throws IOException
    {
        BufferedReader reader = null;

        try
        {
            reader = new BufferedReader( new FileReader( aResultFile ) );

            String line = reader.readLine();

            // skip lines until the threats entry is reached
            while ( line != null && !line.toLowerCase().startsWith( THREATS ) )
            {
                line = reader.readLine();
            }

            if ( line != null )
            {

                // Example: "Threats: 0" splits into "Threats" and " 0", which trims to 0, so true
                // is printed, while "threats: 2" prints the not-valid line.
                String[] tokens = line.split( ":" );
                // "threats" or "threats:" gives one token, since split drops trailing empty
                // strings.
                if ( tokens.length < 2 )
                {
                    System.err.println( "parse error : line starting with key " + THREATS + " with illegal format[" + line + "]" );
                }
                else if ( tokens[1].trim().equals( "0" ) )
                {
                    System.out.println( "true" );
                }
                else
                {
                    System.out.println( "file not valid[" + aResultFile.getAbsolutePath() + "] : " + line );
                }
            }
            else
            {
                System.err.println( "parse error : line starting with key " + THREATS + " not found" );
            }
        }
        finally
        {

            // A failed close is ignored so it can't replace the printed outcome or an exception
            // from the try block.
            if ( reader != null )
            {
                try
                {
                    reader.close();
                }
                catch ( Throwable ignore )
                {
                }
            }
        }
    }

    public static void main( String[] args )
    {
        try
        {

            if ( args.length != 1 )
            {
                throw new IllegalArgumentException( "missing result-file" );
            }

            File resultFile = new File( args[0] );
            if ( !resultFile.exists() )
            {
                throw new IllegalArgumentException( "result-file[" + args[0] + "] not found" );
            }

            convert( resultFile );

        }
        catch ( IllegalArgumentException ex )
        {
            usage( ex.getMessage() );
            System.err.println( ex.getMessage() );
        }
        catch ( Exception ex )
        {
            // An IOException from convert, for example from an unreadable file, is printed here as
            // a stack trace instead of being rethrown.
            ex.printStackTrace( System.err );
        }
    }

}
