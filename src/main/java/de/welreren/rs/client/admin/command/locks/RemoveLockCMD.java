/*
 * Command removeLock takes one argument, lock-id, and passes it to removeLock on the admin client.
 */
package de.welreren.rs.client.admin.command.locks;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class RemoveLockCMD extends AdminClientCMD {
    /**
     * Serves both as the map key and as the argument's name in getArgumentKeys.
     */
    private static final String LOCK_ID_KEY = "lock-id";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.removeLock(aArguments.get(LOCK_ID_KEY));
    }

    @Override
    public String getCommand() {
        return "removeLock";
    }

    @Override
    public String getDescription() {
        return "remove a lock";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {LOCK_ID_KEY};
    }
}
