/*
 * Builds the set of admin commands and turns command-line arguments into one selected command
 * option. start() creates every command object, hands each the injected AdminClient and stores it
 * under its command name upper-cased in the English locale, so lookups through getCommand ignore
 * case. buildOptions() turns the registered commands into one required, mutually exclusive option
 * group, and selectOption() parses the arguments against those options and returns the option that
 * was given. setAdminClient has to run before start(), and getCommands, getCommand and
 * buildOptions can only be used between start() and stop(), while the map exists.
 */
package de.welreren.rs.client.admin;

import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.client.admin.command.AdminClientCMD;
import de.welreren.rs.client.admin.command.binary.CreateBinaryBundleCMD;
import de.welreren.rs.client.admin.command.binary.DeleteBinaryBundleCMD;
import de.welreren.rs.client.admin.command.binary.FetchBinaryBundleCMD;
import de.welreren.rs.client.admin.command.binary.ListBinaryBundlesCMD;
import de.welreren.rs.client.admin.command.fonts.CreateFontCMD;
import de.welreren.rs.client.admin.command.fonts.ListFontsCMD;
import de.welreren.rs.client.admin.command.locks.ListAllLocksCMD;
import de.welreren.rs.client.admin.command.locks.RemoveAllLocksCMD;
import de.welreren.rs.client.admin.command.locks.RemoveLockCMD;
import de.welreren.rs.client.admin.command.locks.ScheduleUserLocksCollectorCMD;
import de.welreren.rs.client.admin.command.production.FetchProductionBundleDWCMD;
import de.welreren.rs.client.admin.command.production.FetchProductionBundleIDCMD;
import de.welreren.rs.client.admin.command.production.FetchProductionBundleLinkCMD;
import de.welreren.rs.client.admin.command.system.ClientVersionCMD;
import de.welreren.rs.client.admin.command.system.FetchLogFilesCMD;
import de.welreren.rs.client.admin.command.system.ScheduleDBBackupCMD;
import de.welreren.rs.client.admin.command.system.ScheduleGCCMD;
import de.welreren.rs.client.admin.command.system.ScheduleStorageInfoUpdateCMD;
import de.welreren.rs.client.admin.command.system.ServerInfoCMD;
import de.welreren.rs.client.admin.command.system.ServerVersionCMD;
import de.welreren.rs.client.admin.command.txform.FetchTXDataCMD;
import de.welreren.rs.client.admin.command.users.ChangePasswordCMD;
import de.welreren.rs.client.admin.command.users.CreateUserCMD;
import de.welreren.rs.client.admin.command.users.DeleteUserCMD;
import de.welreren.rs.client.admin.command.users.ListOnlineUsersCMD;
import de.welreren.rs.client.admin.command.users.ListUserWorkspacesCMD;
import de.welreren.rs.client.admin.command.users.ListUsersCMD;
import de.welreren.rs.client.admin.command.users.ListWorkspaceUsersCMD;
import de.welreren.rs.client.admin.command.users.ResetPasswordCMD;
import de.welreren.rs.client.admin.command.workspaces.ActivateCMD;
import de.welreren.rs.client.admin.command.workspaces.AssignWorkspaceAdminCMD;
import de.welreren.rs.client.admin.command.workspaces.AssignWorkspaceCMD;
import de.welreren.rs.client.admin.command.workspaces.CreateWorkspaceCMD;
import de.welreren.rs.client.admin.command.workspaces.DeactivateCMD;
import de.welreren.rs.client.admin.command.workspaces.ListWorkspacesCMD;
import de.welreren.rs.client.admin.command.workspaces.RenameWorkspaceCMD;
import de.welreren.rs.client.admin.command.workspaces.UnAssignWorkspaceCMD;
import de.welreren.rs.client.admin.util.CLIHelperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

public class AdminClientContext extends AbstractClientService {

    /**
     * Injected client that start() passes to each command; assigning a new one after start() does
     * not reach commands that were already built.
     */
    private AdminClient adminClient;
    /**
     * Keyed by command name upper-cased with Locale.ENGLISH; built in start() and set to null in
     * stop(). Two commands whose names upper-case alike share one key, and the one registered
     * later replaces the earlier, since HashMap.put overwrites.
     */
    private Map<String, AdminClientCMD> commands;

    @Override
    public synchronized void start() throws Exception {
        // The order of additions below only groups the commands for reading; the HashMap built
        // from them does not keep that order.
        List<AdminClientCMD> commandList = new ArrayList<AdminClientCMD>();

        // users
        commandList.add(new CreateUserCMD());
        commandList.add(new ListUsersCMD());
        commandList.add(new ListOnlineUsersCMD());
        commandList.add(new ListWorkspaceUsersCMD());
        commandList.add(new ListUserWorkspacesCMD());
        commandList.add(new ChangePasswordCMD());
        commandList.add(new ResetPasswordCMD());
        commandList.add(new DeleteUserCMD());

        // workspaces
        commandList.add(new ListWorkspacesCMD());
        commandList.add(new CreateWorkspaceCMD());
        commandList.add(new AssignWorkspaceCMD());
        commandList.add(new AssignWorkspaceAdminCMD());
        commandList.add(new UnAssignWorkspaceCMD());
        commandList.add(new RenameWorkspaceCMD());
        commandList.add(new ActivateCMD());
        commandList.add(new DeactivateCMD());

        // fonts
        commandList.add(new CreateFontCMD());
        commandList.add(new ListFontsCMD());

        // production
        commandList.add(new FetchProductionBundleIDCMD());
        commandList.add(new FetchProductionBundleDWCMD());
        commandList.add(new FetchProductionBundleLinkCMD());

        // binary
        commandList.add(new CreateBinaryBundleCMD());
        commandList.add(new FetchBinaryBundleCMD());
        commandList.add(new DeleteBinaryBundleCMD());
        commandList.add(new ListBinaryBundlesCMD());

        // locks
        commandList.add(new ListAllLocksCMD());
        commandList.add(new RemoveAllLocksCMD());
        commandList.add(new RemoveLockCMD());
        commandList.add(new ScheduleUserLocksCollectorCMD());

        // TX
        commandList.add(new FetchTXDataCMD());

        // schedule
        commandList.add(new ScheduleGCCMD());
        commandList.add(new ScheduleStorageInfoUpdateCMD());
        commandList.add(new ScheduleDBBackupCMD());

        // other
        commandList.add(new FetchLogFilesCMD());
        commandList.add(new ClientVersionCMD());
        commandList.add(new ServerVersionCMD());
        commandList.add(new ServerInfoCMD());

        // init
        commands = new HashMap<String, AdminClientCMD>();
        // Every command is wired to the same AdminClient before it is stored, so any command
        // fetched later through getCommand is ready to run.
        for (AdminClientCMD next : commandList) {
            next.setAdminClient(adminClient);
            // Locale.ENGLISH keeps the key independent of the default locale; for example
            // "listUsers" always becomes "LISTUSERS", including under a default locale whose
            // upper-casing of "i" gives a dotted capital.
            commands.put(next.getCommand().toUpperCase(Locale.ENGLISH), next);
        }
    }

    @Override
    public synchronized void stop() {
        // After this, getCommands, getCommand and buildOptions throw NullPointerException until
        // start() runs again.
        commands = null;
    }

    public synchronized List<AdminClientCMD> getCommands() {
        // Returns a fresh list, so a caller can change it without touching the map; the order
        // follows the HashMap, not the order of registration.
        List<AdminClientCMD> result = new ArrayList<AdminClientCMD>();
        result.addAll(commands.values());
        return result;
    }

    public synchronized AdminClientCMD getCommand(String aCommand) {
        // Upper-cases the name the same way start() did, so "listusers" and "LISTUSERS" both find
        // the command registered as "listUsers"; a null or unknown name gives null.
        return aCommand != null ? commands.get(aCommand.toUpperCase(Locale.ENGLISH)) : null;
    }

    /*
     * options
     */

    public Options buildOptions() {
        // options
        Options options = new Options();
        // command
        OptionGroup commandGroup = new OptionGroup();
        // A required group makes parsing throw MissingOptionException when no command is given and
        // AlreadySelectedException when two are given, which selectOption turns into readable
        // messages.
        commandGroup.setRequired(true);
        for (AdminClientCMD next : getCommands()) {
            // Each command supplies the option name, the help text and the argument keys that
            // shape its option.
            commandGroup.addOption(CLIHelperUtil.createOption(next.getCommand(), next.getDescription(),
                    next.getArgumentKeys()));
        }
        options.addOptionGroup(commandGroup);
        return options;
    }

    /**
     * Parses aArgs against aOptions and returns the one command option that was given, with its
     * argument values. The four listed parse errors become IllegalArgumentException with a short
     * message, so the starter prints that message and the usage; any other parse exception passes
     * through unchanged.
     */
    public Option selectOption(Options aOptions, String[] aArgs) throws Exception {
        // cmd line
        final CommandLine cmdLine;
        // parser
        CommandLineParser parser = new BasicParser();
        // parsing
        try {
            cmdLine = parser.parse(aOptions, aArgs);
        } catch (AlreadySelectedException e) {
            throw new IllegalArgumentException("double option", e);
        } catch (MissingArgumentException e) {
            throw new IllegalArgumentException("missing argument for option", e);
        } catch (MissingOptionException e) {
            throw new IllegalArgumentException("missing option", e);
        } catch (UnrecognizedOptionException e) {
            throw new IllegalArgumentException("unrecognized option", e);
        }
        // sanity
        if (cmdLine.getOptions().length == 0) {
            // With a required group an empty command line should already fail while parsing; this
            // check still routes an empty result to the same message-and-usage path.
            throw new IllegalArgumentException("no command specified");
        }
        // Only the first option is taken; the options hold nothing but the exclusive command
        // group, so at most one command option can be present.
        Option option = cmdLine.getOptions()[0];
        if (option == null) {
            throw new RuntimeException("can't select command");
        }
        return option;
    }

    /*
     * property setters (spring)
     */

    public void setAdminClient(AdminClient aAdminClient) {
        // Called by Spring; it must happen before start(), since start() copies this reference
        // into every command.
        adminClient = aAdminClient;
    }

}
