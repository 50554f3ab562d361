/*
 * Admin command "activate" that hands the value of its one argument, id, to the inherited
 * adminClient's activate call.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ActivateCMD extends AdminClientCMD {

    private static final String ID_KEY = "id";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

        // Reads the map with the same ID_KEY constant that getArgumentKeys returns; an absent id
        // arrives here as null and is passed on unchecked.
        adminClient.activate(aArguments.get(ID_KEY));

    }
    
    @Override
    public String getCommand() {
        return "activate";
    }

    @Override
    public String getDescription() {
        return "activate object";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {ID_KEY};
    }

}
