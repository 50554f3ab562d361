/*
 * Command removeAllLocks takes no arguments and calls removeAllLocks on the admin client.
 */
package de.welreren.rs.client.admin.command.locks;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class RemoveAllLocksCMD extends AdminClientCMD {

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        // The argument map is always empty here, because the command declares no keys.
        this.adminClient.removeAllLocks();
    }

    @Override
    public String getCommand() {
        return "removeAllLocks";
    }

    @Override
    public String getDescription() {
        return "remove all locks";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {};
    }
}
