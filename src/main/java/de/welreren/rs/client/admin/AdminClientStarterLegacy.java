/*
 * Older entry point that runs one admin function by matching the raw argument array by hand,
 * without a command registry. main loads two Spring XML configurations, fetches the adminClient
 * bean and compares args[0], ignoring case, with a fixed chain of function names; each branch
 * checks the exact number of arguments and then calls one AdminClient method with the remaining
 * arguments in order. An IllegalArgumentException, from a missing or unknown function, a wrong
 * count or a count that is not a number, ends in usage() with its message, while other exceptions
 * print a stack trace. usage() is a list written by hand and has to be kept in step with the
 * branches in main.
 */
package de.welreren.rs.client.admin;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class AdminClientStarterLegacy {

    /**
     * Only two configurations are loaded; the credentials configuration that AdminClientStarter
     * adds is not part of this context.
     */
    private static final String[] SPRING_CONFIG = new String [] { "de/welreren/rs/client/spring/client.xml",
                                                                  "de/welreren/rs/client/spring/properties.xml" };

    /**
     * Prints aMessage and then a fixed list of functions with their argument placeholders, all to
     * standard output. The placeholders appear in the same order in which main passes the
     * arguments on, so a change to a branch in main needs the matching change here.
     */
    private static void usage( String aMessage) {
        System.out.println("\n");
        System.out.println(aMessage);
        System.out.println("usage:");
        // users
        System.out.println("-createUser <email> <password> <firstname> <lastname>");
        System.out.println("-listUsers");
        System.out.println("-listActiveUsers");
        System.out.println("-listWorkspaceUsers <workspace-name>");
        System.out.println("-listUserWorkspaces <user-email>");
        System.out.println("-changePassword <email> <oldpassword> <newpassword>");
        System.out.println("-resetPassword <email> <newpassword>");
        // workspace
        System.out.println("-listWorkspaces");
        System.out.println("-createWorkspace <name>");
        System.out.println("-assignWorkspace <workspace-name> <user-email>");
        System.out.println("-assignWorkspaceAdmin <workspace-name> <user-email>");
        System.out.println("-unassignWorkspace <workspace-name> <user-email>");
        System.out.println("-renameWorkspace <old-workspace-name> <new-workspace-name>");
        // fonts
        System.out.println("-createFont <name> <description> <workspace-name> <regular(y/n)> <bold(y/n)> <italic(y/n)> <bolditalic(y/n)>");
        System.out.println("-listFonts <workspace-name>");
        // production
        System.out.println("-fetchProductionBundleID <destination-dir> <bundle-id>");
        System.out.println("-fetchProductionBundleDW <destination-dir> <contract>");
        System.out.println("-fetchProductionBundleLink <destination-dir> <name>");
        // binary
        System.out.println("-createBinaryBundle <binary-file>");
        System.out.println("-fetchBinaryBundle <destination-dir> <bundle-id>");
        System.out.println("-deleteBinaryBundle <bundle-id>");
        System.out.println("-listBinaryBundles");
        // locks
        System.out.println("-listAllLocks");
        System.out.println("-removeAllLocks");
        System.out.println("-removeLock <lock-id>");
        System.out.println("-scheduleUserLocksCollector");
        // TX
        System.out.println("-fetchTXData <destination-dir> <txform-revision-id>");
        // other
        System.out.println("-scheduleGC");
        System.out.println("-scheduleStorageInfoUpdate");
        System.out.println("-scheduleDBBackup");
        System.out.println("-fetchLogFiles <destination-file>");
        System.out.println("-clientVersion");
        System.out.println("-serverVersion");
        System.out.println("-serverInfo");
        // test
        System.out.println("-testSchemaRevisionConcurrentModifications <schema-revision-id> <threads-number> <iterations-number>");
        System.out.println("-testTXFormRevisionConcurrentModifications <txform-revision-id> <threads-number> <iterations-number>");
        System.out.println("\n");
    }


    /**
     * Runs exactly one function per call. args.length counts the function name as well, so a
     * function with n parameters needs args.length == n + 1, and a branch rejects both too few and
     * too many arguments.
     */
    public static void main(String[] args) {
        ClassPathXmlApplicationContext ctx = null;
        AdminClient adminClient = null;
        try {
            // spring
            ctx = new ClassPathXmlApplicationContext(SPRING_CONFIG);
            // admin client
            adminClient = (AdminClient) ctx.getBean("adminClient");

            // sanity
            if (args.length == 0 || (! args[0].startsWith("-"))) {
            	// An empty array, or a first argument without a leading dash, fails before any
            	// name is compared; for example "listUsers" without "-" ends here with "missed
            	// function".
            	throw new IllegalArgumentException("missed function");
            }

            // create
            if (args[0].equalsIgnoreCase("-createUser")) {
                // Five elements: the function name, then email, password, first name and last name
                // in the order createUser takes them.
                if (args.length != 5) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.createUser( args[1], args[2], args[3], args[4]);
            }
            // list users
            else if (args[0].equalsIgnoreCase("-listUsers")) {
                // Functions without parameters still reject extra arguments, so "-listUsers x"
                // ends in usage rather than ignoring the "x".
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listUsers();
            }
            // list allowed users
            else if (args[0].equalsIgnoreCase("-listWorkspaceUsers")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The workspace name travels as one array element, so a name containing spaces has
                // to arrive as a single argument.
                adminClient.listWorkspaceUsers(args[1]);
            }
            // list users workspaces
            else if (args[0].equalsIgnoreCase("-listUserWorkspaces")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listUserWorkspaces(args[1]);
            }
            // create workspace
            else if (args[0].equalsIgnoreCase("-createWorkspace")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.createWorkspace(args[1]);
            }
            // list workspaces
            else if (args[0].equalsIgnoreCase("-listWorkspaces")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listWorkspaces();
            }
            // assign
            else if (args[0].equalsIgnoreCase("-assignWorkspace")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The false third argument is the only difference from -assignWorkspaceAdmin
                // below, which makes the same call with true.
                adminClient.assignWorkspaceToUser( args[1], args[2], false);
            }
            // assign as administrator
            else if (args[0].equalsIgnoreCase("-assignWorkspaceAdmin")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.assignWorkspaceToUser( args[1], args[2], true);
            }
            // unassign
            else if (args[0].equalsIgnoreCase("-unassignWorkspace")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Workspace name first, then user email, the same order the two assign branches
                // use.
                adminClient.unassignWorkspaceFromUser( args[1], args[2]);
            }
            // rename
            else if (args[0].equalsIgnoreCase("-renameWorkspace")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Old name first, then new name, as in the usage line.
                adminClient.renameWorkspace( args[1], args[2]);
            }
            // create font
            else if (args[0].equalsIgnoreCase("-createFont")) {
                // Eight elements: the function name, then name, description, workspace name and
                // four style flags.
                if (args.length != 8) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // A flag given as "yes" or "1" is passed on as false, since only "y" in any case
                // matches.
                adminClient.createFont( args[1], args[2], args[3], args[4].equalsIgnoreCase("y"), args[5].equalsIgnoreCase("y"), args[6].equalsIgnoreCase("y"), args[7].equalsIgnoreCase("y"));
            }
            // list fonts
            else if (args[0].equalsIgnoreCase("-listFonts")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listFonts( args[1]);
            }
            // fetch production bundles ID
            else if (args[0].equalsIgnoreCase("-fetchProductionBundleID")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Every fetch function takes the destination directory first and the key that
                // selects the bundle second.
                adminClient.fetchProductionBundleByID( args[1], args[2]);
            }
            // fetch production bundles Docxworld
            else if (args[0].equalsIgnoreCase("-fetchProductionBundleDW")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The second argument here is the contract value shown in usage, not a bundle id.
                adminClient.fetchProductionBundleByDocxworldContract( args[1], args[2]);
            }
            // fetch production bundles link-name
            else if (args[0].equalsIgnoreCase("-fetchProductionBundleLink")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The second argument is the link name shown in usage.
                adminClient.fetchProductionBundleByLinkName( args[1], args[2]);
            }
            // list active users
            else if (args[0].equalsIgnoreCase("-listActiveUsers")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The function name -listActiveUsers reaches listOnlineUsers(); the name and the
                // method differ, so search for both when changing this branch.
                adminClient.listOnlineUsers();;
            }
            // garbage collector
            else if (args[0].equalsIgnoreCase("-scheduleGC")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // The schedule functions take no parameters and each calls its one matching
                // AdminClient method.
                adminClient.scheduleGC();
            }
            // storage info update
            else if (args[0].equalsIgnoreCase("-scheduleStorageInfoUpdate")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.scheduleStorageInfoUpdate();
            }
            // change password
            else if (args[0].equalsIgnoreCase("-changePassword")) {
                if (args.length != 4) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Needs the old password as well as the new one; -resetPassword below sets a new
                // password without it.
                adminClient.changePassword(args[1], args[2], args[3]);
            }
            // reset password
            else if (args[0].equalsIgnoreCase("-resetPassword")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.resetPassword(args[1], args[2]);
            }

            // create binary bundle
            else if (args[0].equalsIgnoreCase("-createBinaryBundle")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // args[1] is handed over as given, as the binary file named in usage.
                adminClient.createBinary(args[1]);
            }

            // fetch binary bundles ID
            else if (args[0].equalsIgnoreCase("-fetchBinaryBundle")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Destination directory first, then the bundle id, matching the production fetch
                // functions.
                adminClient.fetchBinaryBundleByID( args[1], args[2]);
            }

            // delete binary bundle
            else if (args[0].equalsIgnoreCase("-deleteBinaryBundle")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Takes only the bundle id, with no directory.
                adminClient.deleteBinaryBundle( args[1] );
            }

            // list binary bundles
            else if (args[0].equalsIgnoreCase("-listBinaryBundles")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listBinaryBundles();
            }

            // locks
            else if (args[0].equalsIgnoreCase("-listAllLocks")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.listAllLocks();
            }

            else if (args[0].equalsIgnoreCase("-removeAllLocks")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Takes no lock id, unlike -removeLock below.
                adminClient.removeAllLocks();
            }

            else if (args[0].equalsIgnoreCase("-removeLock")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // args[1] is passed as the lock id, unchanged.
                adminClient.removeLock(args[1]);
            }

            // schedule user locks collector
            else if (args[0].equalsIgnoreCase("-scheduleUserLocksCollector")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.scheduleUserLocksCollector();
            }

            // fetch TX data
            else if (args[0].equalsIgnoreCase("-fetchTXData")) {
                if (args.length != 3) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Destination directory first, then the TX form revision id.
                adminClient.fetchTXData( args[1], args[2]);
            }

            // schedule DB backup
            else if (args[0].equalsIgnoreCase("-scheduleDBBackup")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.scheduleDBBackup();
            }

            // fetch log files
            else if (args[0].equalsIgnoreCase("-fetchLogFiles")) {
                if (args.length != 2) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Unlike the fetch functions, this takes a destination file, per usage, rather
                // than a directory.
                adminClient.fetchLogFiles( args[1]);
            }

            // client version
            else if (args[0].equalsIgnoreCase("-clientVersion")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Nothing is printed here, so any version output has to come from the AdminClient
                // call itself; the same holds for the two branches below.
                adminClient.getClientVersion();
            }

            // server version
            else if (args[0].equalsIgnoreCase("-serverVersion")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.getServerVersion();
            }

            // server info
            else if (args[0].equalsIgnoreCase("-serverInfo")) {
                if (args.length != 1) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                adminClient.getServerInfo();
            }

            // testSchemaRevisionConcurrentModifications
            else if (args[0].equalsIgnoreCase("-testSchemaRevisionConcurrentModifications")) {
                if (args.length != 4) {
                    throw new IllegalArgumentException("wrong arguments for "+args[0]);
                }
                // Integer.parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException, so "-testSchemaRevisionConcurrentModifications r1 two
                // 5" ends in usage with the parse message instead of a stack trace.
                adminClient.testSchemaRevisionConcurrentModifications( args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            }

            // testTXFormRevisionConcurrentModifications
            else if (args[0].equalsIgnoreCase("-testTXFormRevisionConcurrentModifications")) {
               	if (args.length != 4) {
            		throw new IllegalArgumentException("wrong arguments for "+args[0]);
               	}
               	// Parsed like the schema test; a negative or zero count parses fine and reaches
               	// the client unchanged.
               	adminClient.testTXFormRevisionConcurrentModifications( args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            }
            else {
            	// Reached for any dash-prefixed name that no branch matches, for example
            	// "-deleteUser", which this starter does not offer.
            	throw new IllegalArgumentException("no such function["+args[0]+"]");
        	}
        } catch (IllegalArgumentException e) {
            // Catches every check above and any NumberFormatException from parsing the counts; the
            // message is printed just above the usage list.
            usage(e.getMessage());
        } catch (Exception e) {
            // Any other exception, including one thrown inside an AdminClient call, prints only a
            // stack trace and no usage list.
            e.printStackTrace();
        } finally {
            if (ctx != null) {
                // Errors while closing are swallowed so that they add no output after the usage
                // text or the stack trace.
                try { ctx.close(); } catch (Throwable ignored) { }
            }
            ctx = null;
            adminClient = null;
        }
    }

}
