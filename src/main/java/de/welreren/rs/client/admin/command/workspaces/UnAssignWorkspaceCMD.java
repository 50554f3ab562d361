/*
 * Admin command "unassignWorkspace" that reads workspace-name and user-email from the argument map
 * and passes both to adminClient.unassignWorkspaceFromUser.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class UnAssignWorkspaceCMD extends AdminClientCMD {

	private static final String WORKSPACE_NAME_KEY = "workspace-name";
	private static final String USER_EMAIL_PASSWORD_KEY = "user-email";

	@Override
	protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

		// Uses the same two key strings as the assign commands, so the same arguments work for
		// both; missing keys come through as null.
		adminClient.unassignWorkspaceFromUser(aArguments.get(WORKSPACE_NAME_KEY), aArguments.get(USER_EMAIL_PASSWORD_KEY));

	}

	@Override
	public String getCommand() {
		return "unassignWorkspace";
	}

	@Override
	public String getDescription() {
		return "unassign workspace from user";
	}

	@Override
	public String[] getArgumentKeys() {
		return new String[] { WORKSPACE_NAME_KEY, USER_EMAIL_PASSWORD_KEY };
	}

}
