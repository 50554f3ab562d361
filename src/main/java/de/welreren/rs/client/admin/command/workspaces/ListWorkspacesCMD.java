/*
 * Admin command "listWorkspaces" that takes no arguments and only calls
 * adminClient.listWorkspaces, ignoring the argument map.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListWorkspacesCMD extends AdminClientCMD {

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

    	adminClient.listWorkspaces();

    }
    
    @Override
    public String getCommand() {
        return "listWorkspaces";
    }

    @Override
    public String getDescription() {
        return "list Workspaces";
    }

    @Override
    public String[] getArgumentKeys() {
        // An empty key array declares that the command expects no arguments.
        return new String[] {};
    }

}
