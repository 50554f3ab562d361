/*
 * Starts the admin command-line client with token authentication. It loads a Spring context from
 * three classpath XML files and gets the option set and the selected option from the
 * adminClientContext bean. It then reads the auth token out of the raw arguments, authenticates
 * the adminClient bean, and runs the command registered under the option's name with that option's
 * values. The token must be set and authenticate must be called before the command runs. Any
 * failure prints usage, and the context is closed at the end.
 */
package de.welreren.rs.client.admin;

import de.welreren.rs.client.admin.command.AdminClientCMD;
import de.welreren.rs.client.admin.util.CLIHelperUtil;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AdminClientStarterTokenAuth {
    /**
     * Classpath locations of the Spring XML files; all three are loaded together into one context.
     */
    private static final String[] SPRING_CONFIG = new String[] {
        "de/welreren/rs/client/spring/client.xml",
        "de/welreren/rs/client/spring/properties.xml",
        "de/welreren/rs/client/spring/admin-client.token-auth.xml"
    };

    /**
     * Finds the token by position: it sits right after the selected option's flag and that
     * option's argument values. Example: for args "-o a b TOKEN", where option o takes 2
     * arguments, the flag is at index 0 and the token at 0+2+1=3. Both failure cases throw
     * RuntimeException, which main reports with a stack trace.
     */
    private static String getAuthToken(String[] aArgs, Option aSelectedOption) {
        String result = null;

        if (aSelectedOption != null) {
            String cmd = new StringBuilder("-").append(aSelectedOption.getOpt()).toString();
            int commandPosition = -1;

            for (int i = 0; i < aArgs.length; i++) {
                if (cmd.equals(aArgs[i])) {
                    commandPosition = i;
                    break;
                }
            }

            if (commandPosition < 0) {
                throw new RuntimeException("could not parse arguments for auth token - could not recognize command");
            }

            // the auth token follows the command option and its arguments
            int numberOfArguments = aSelectedOption.getArgs() < 0 ? 0 : aSelectedOption.getArgs();
            // Because negative argument counts from Commons CLI (unset or unlimited) became zero,
            // only the flag itself is skipped in that case.
            int authTokenPosition = commandPosition + numberOfArguments + 1;

            if (authTokenPosition >= aArgs.length) {
                throw new RuntimeException("could not parse arguments for auth token - could not recognize arguments");
            }

            return aArgs[authTokenPosition];
        }

        // Reached only when no option was selected; result is still null here, so this prints
        // "auth-token: null" and returns null.
        System.out.println(new StringBuilder("auth-token: ").append(result).toString());

        return result;
    }

    public static void main(String[] args) {
        @SuppressWarnings("resource")
        ClassPathXmlApplicationContext ctx = null;
        
        Options options = null;

        try {
            ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);

            AdminClientContext adminClientContext = (AdminClientContext) ctx.getBean("adminClientContext");
            options = adminClientContext.buildOptions();
            Option selectedOption = adminClientContext.selectOption(options, args);
            AdminClient adminClient = (AdminClient) ctx.getBean("adminClient");
            // The token is taken from args and set on the client before authenticate is called.
            adminClient.setAuthToken(getAuthToken(args, selectedOption));
            adminClient.authenticate();

            // The command is looked up by the selected option's short name.
            AdminClientCMD command = adminClientContext.getCommand(selectedOption.getOpt());
            command.processCMD(selectedOption.getValues());
        } catch(IllegalArgumentException e) {
            System.err.println(e.getMessage());
            CLIHelperUtil.printUsage("adminclient", options, 160);
        } catch(Exception e) {
            e.printStackTrace();
            CLIHelperUtil.printUsage("adminclient", options, 160);
        } finally {
            // Errors from close are swallowed, so closing never throws out of main.
            if(ctx != null) {
                try {
                    ctx.close();
                } catch(Throwable t) {}
            }
            ctx = null;
        }
    }
}
