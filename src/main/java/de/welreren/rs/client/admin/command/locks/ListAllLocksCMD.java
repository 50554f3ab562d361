/*
 * Command listAllLocks takes no arguments and calls listAllLocks on the admin client.
 */
package de.welreren.rs.client.admin.command.locks;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListAllLocksCMD extends AdminClientCMD {

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        // The argument map is always empty here, because the command declares no keys.
        this.adminClient.listAllLocks();
    }

    @Override
    public String getCommand() {
        return "listAllLocks";
    }

    @Override
    public String getDescription() {
        return "list all locks";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {};
    }
}
