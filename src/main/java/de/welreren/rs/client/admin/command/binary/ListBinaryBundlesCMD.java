/*
 * Command listBinaryBundles takes no arguments and calls listBinaryBundles on the admin client.
 */
package de.welreren.rs.client.admin.command.binary;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class ListBinaryBundlesCMD extends AdminClientCMD {

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.listBinaryBundles();
    }

    @Override
    public String getCommand() {
        return "listBinaryBundles";
    }

    @Override
    public String getDescription() {
        return "list binary bundles";
    }

    @Override
    public String[] getArgumentKeys() {
        // With no keys, values must be null or empty, and the required-argument check cannot fail.
        return new String[] {};
    }
}
