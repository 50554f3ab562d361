/*
 * Command scheduleUserLocksCollector takes no arguments and calls scheduleUserLocksCollector on
 * the admin client.
 */
package de.welreren.rs.client.admin.command.locks;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ScheduleUserLocksCollectorCMD extends AdminClientCMD {

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        // The argument map is always empty here, because the command declares no keys.
        this.adminClient.scheduleUserLocksCollector();
    }

    @Override
    public String getCommand() {
        return "scheduleUserLocksCollector";
    }

    @Override
    public String getDescription() {
        return "schedule user-locks-collector";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {};
    }
}
