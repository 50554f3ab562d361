/*
 * Command fetchBinaryBundle takes a destination directory and a bundle id, in that order, and
 * passes both to fetchBinaryBundleByID on the admin client.
 */
package de.welreren.rs.client.admin.command.binary;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class FetchBinaryBundleCMD extends AdminClientCMD {
    private static final String DESTINATION_DIR_KEY = "destination-dir";
    private static final String BUNDLE_ID_KEY = "bundle-id";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.fetchBinaryBundleByID(aArguments.get(DESTINATION_DIR_KEY), aArguments.get(BUNDLE_ID_KEY));
    }

    @Override
    public String getCommand() {
        return "fetchBinaryBundle";
    }

    @Override
    public String getDescription() {
        return "fetch a binary bundle";
    }

    @Override
    public String[] getArgumentKeys() {
        // This order fixes the positions: the first value given is the destination directory and
        // the second is the bundle id.
        return new String[] {DESTINATION_DIR_KEY, BUNDLE_ID_KEY};
    }
}
