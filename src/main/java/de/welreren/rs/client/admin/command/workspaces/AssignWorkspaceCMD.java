/*
 * Admin command "assignWorkspace" that reads workspace-name and user-email from the argument map
 * and calls adminClient.assignWorkspaceToUser with the flag false.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class AssignWorkspaceCMD extends AdminClientCMD {

	private static final String WORKSPACE_NAME_KEY = "workspace-name";
	private static final String USER_EMAIL_PASSWORD_KEY = "user-email";

	@Override
	protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

		// Same call as assignWorkspaceAdmin except that the last argument is false; keys missing
		// from the map arrive as null.
		adminClient.assignWorkspaceToUser(aArguments.get(WORKSPACE_NAME_KEY), aArguments.get(USER_EMAIL_PASSWORD_KEY), false);

	}

	@Override
	public String getCommand() {
		return "assignWorkspace";
	}

	@Override
	public String getDescription() {
		return "assign workspace to user";
	}

	@Override
	public String[] getArgumentKeys() {
		return new String[] { WORKSPACE_NAME_KEY, USER_EMAIL_PASSWORD_KEY };
	}

}
