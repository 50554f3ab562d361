/*
 * Admin command "deactivate", the counterpart of activate, that hands the value of its one
 * argument, id, to adminClient.deactivate.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class DeactivateCMD extends AdminClientCMD {

    private static final String ID_KEY = "id";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

        // If the map holds no id entry, null is passed on unchecked.
        adminClient.deactivate(aArguments.get(ID_KEY));

    }
    
    @Override
    public String getCommand() {
        return "deactivate";
    }

    @Override
    public String getDescription() {
        return "deactivate object";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {ID_KEY};
    }

}
