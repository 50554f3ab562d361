/*
 * Runs one admin command from the command line and exits. main loads three Spring XML
 * configurations, builds the command options from the adminClientContext bean, picks the command
 * from args, authenticates the adminClient bean and lets the matching command process the option's
 * values. Argument errors print their message followed by usage, other errors print a stack trace
 * followed by usage, and the Spring context is closed in every case.
 */
package de.welreren.rs.client.admin;

import de.welreren.rs.client.admin.command.AdminClientCMD;
import de.welreren.rs.client.admin.util.CLIHelperUtil;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AdminClientStarter {

    /**
     * Loaded together into one context; it has to define the beans named adminClientContext and
     * adminClient.
     */
    private static final String[] SPRING_CONFIG = new String [] {   "de/welreren/rs/client/spring/client.xml",
                                                                    "de/welreren/rs/client/spring/properties.xml",
                                                                    "de/welreren/rs/client/spring/admin-client.credentials-auth.xml" };

    public static void main(String[] args) {
        ClassPathXmlApplicationContext ctx = null;
        Options options = null;
        try {
            // spring
            ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);

            // context
            AdminClientContext adminClientContext = (AdminClientContext) ctx.getBean("adminClientContext");
            options = adminClientContext.buildOptions();

            // select
            Option selectedOption = adminClientContext.selectOption(options, args);

            // admin client
            AdminClient adminClient = (AdminClient) ctx.getBean("adminClient");

            // credentials
            adminClient.authenticate();

            // command
            AdminClientCMD command = adminClientContext.getCommand(selectedOption.getOpt());

            // process
            command.processCMD(selectedOption.getValues());
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            // print usage
            CLIHelperUtil.printUsage("adminclient", options, 160);
        } catch (Exception e) {
            e.printStackTrace();
            // print usage
            CLIHelperUtil.printUsage("adminclient", options, 160);
        } finally {
            if (ctx != null) {
                // Errors while closing are swallowed so they cannot replace the output of an
                // earlier failure.
                try { ctx.close(); } catch (Throwable ignored) { }
            }
            ctx = null;
        }
    }

}
