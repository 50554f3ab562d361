/*
 * Command deleteBinaryBundle takes one positional argument, bundle-id, and passes it to
 * deleteBinaryBundle on the admin client.
 */
package de.welreren.rs.client.admin.command.binary;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class DeleteBinaryBundleCMD extends AdminClientCMD {
    /**
     * Serves both as the map key and as the argument's name in getArgumentKeys.
     */
    private static final String BUNDLE_ID_KEY = "bundle-id";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.deleteBinaryBundle(aArguments.get(BUNDLE_ID_KEY));
    }

    @Override
    public String getCommand() {
        return "deleteBinaryBundle";
    }

    @Override
    public String getDescription() {
        return "delete a binary bundle";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {BUNDLE_ID_KEY};
    }
}
