/*
 * Admin command "createWorkspace" that passes the value of its single argument, name, to
 * adminClient.createWorkspace.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class CreateWorkspaceCMD extends AdminClientCMD {

    private static final String NAME_KEY = "name";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

        adminClient.createWorkspace(aArguments.get(NAME_KEY));

    }
    
    @Override
    public String getCommand() {
        return "createWorkspace";
    }

    @Override
    public String getDescription() {
        return "create Workspace";
    }

    @Override
    public String[] getArgumentKeys() {
        // The same NAME_KEY constant is listed here and read in doProcessCMD, so the declared key
        // and the key that is read stay in step.
        return new String[] {NAME_KEY};
    }

}
