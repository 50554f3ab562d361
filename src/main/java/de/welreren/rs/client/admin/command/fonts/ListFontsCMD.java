/*
 * Command listFonts takes one argument, workspace-name, and passes it to listFonts on the admin
 * client.
 */
package de.welreren.rs.client.admin.command.fonts;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListFontsCMD extends AdminClientCMD {
    /**
     * Serves both as the map key and as the argument's name in getArgumentKeys.
     */
    private static final String WORKSPACE_NAME_KEY = "workspace-name";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.listFonts(aArguments.get(WORKSPACE_NAME_KEY));
    }

    @Override
    public String getCommand() {
        return "listFonts";
    }

    @Override
    public String getDescription() {
        return "list Fonts";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {WORKSPACE_NAME_KEY};
    }
}
