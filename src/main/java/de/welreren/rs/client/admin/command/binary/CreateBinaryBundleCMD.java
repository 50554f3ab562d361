/*
 * Command createBinaryBundle takes one positional argument, binary-file, and passes it to
 * createBinary on the admin client.
 */
package de.welreren.rs.client.admin.command.binary;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class CreateBinaryBundleCMD extends AdminClientCMD {
    /**
     * Serves both as the map key and as the argument's name in getArgumentKeys.
     */
    private static final String BINARY_FILE_KEY = "binary-file";

    @Override
    protected void doProcessCMD(Map<String, String> aArguments) throws Exception {
        this.adminClient.createBinary(aArguments.get(BINARY_FILE_KEY));
    }

    @Override
    public String getCommand() {
        return "createBinaryBundle";
    }

    @Override
    public String getDescription() {
        return "create a binary bundle";
    }

    @Override
    public String[] getArgumentKeys() {
        return new String[] {BINARY_FILE_KEY};
    }
}
