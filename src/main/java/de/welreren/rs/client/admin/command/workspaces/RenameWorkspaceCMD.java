/*
 * Admin command "renameWorkspace" that reads old-workspace-name and new-workspace-name from the
 * argument map and passes them to adminClient.renameWorkspace, old name first.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class RenameWorkspaceCMD extends AdminClientCMD {

	private static final String OLD_WORKSPACE_NAME_KEY = "old-workspace-name";
	private static final String NEW_WORKSPACE_NAME_KEY = "new-workspace-name";

	@Override
	protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

		adminClient.renameWorkspace(aArguments.get(OLD_WORKSPACE_NAME_KEY), aArguments.get(NEW_WORKSPACE_NAME_KEY));

	}

	@Override
	public String getCommand() {
		return "renameWorkspace";
	}

	@Override
	public String getDescription() {
		return "rename workspace";
	}

	@Override
	public String[] getArgumentKeys() {
		// The key order here matches the order of the two values passed to renameWorkspace.
		return new String[] {OLD_WORKSPACE_NAME_KEY, NEW_WORKSPACE_NAME_KEY};
	}

}
