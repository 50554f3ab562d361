/*
 * Builds commons-cli Option objects for admin commands and prints usage help for a set of options
 * through HelpFormatter.
 */
package de.welreren.rs.client.admin.util;

import java.io.PrintWriter;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class CLIHelperUtil {

    private static final char ARGUMENTS_SEPARATOR = ' ';

    /**
     * Joins the keys with the separator, then drops the trailing one: for example,
     * {"workspace-name", "user-email"} gives "workspace-name user-email". The array must not be
     * empty, and createOption ensures that.
     */
    private static String getOptionArgumentString(String[] aArgumentKeys, char aSeparator) {

        StringBuffer optionArgumentString = new StringBuffer();
        for(String argument : aArgumentKeys) {
            optionArgumentString.append(argument+aSeparator);
        }

        //delete last separator character
        optionArgumentString.delete(optionArgumentString.length() - 1, optionArgumentString.length());

        return optionArgumentString.toString();

    }
    
    /**
     * OptionBuilder keeps its settings in static state until create is called, so the builder
     * calls and create must run as one unbroken sequence for each option. An option takes one
     * value per argument key, split on a space; with no keys it takes no value.
     */
    public static Option createOption(String aCommand, String aDescription, String[] aArgumentKeys) {

        if (aArgumentKeys.length > 0) {
            OptionBuilder.withArgName(getOptionArgumentString(aArgumentKeys, ARGUMENTS_SEPARATOR));
            OptionBuilder.hasArgs(aArgumentKeys.length);
            OptionBuilder.withValueSeparator(ARGUMENTS_SEPARATOR);
        }

        OptionBuilder.withDescription(aDescription);

        return OptionBuilder.create(aCommand);

    }
    
    public static void printUsage(String aPrefix, Options aOptions, int aWidth) {

        // A null option set prints nothing.
        if (aOptions == null) {
            return;
        }

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(aWidth);
        formatter.printHelp(aPrefix, aOptions);

    }
    
    public static void printUsage(String aPrefix, Options aOptions, int aWidth, int aLeftPad, int aDescPad, PrintWriter aWriter) {

        if (aOptions == null) {
            return;
        }

        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(aWidth);
        formatter.printHelp(aWriter, aWidth, aPrefix, "", aOptions, aLeftPad, aDescPad, "");

    }

}
