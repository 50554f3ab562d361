/*
 * Admin command "assignWorkspaceAdmin" that reads workspace-name and user-email from the argument
 * map and calls adminClient.assignWorkspaceToUser with true as the third argument.
 */
package de.welreren.rs.client.admin.command.workspaces;

import de.welreren.rs.client.admin.command.AdminClientCMD;

import java.util.Map;

public class AssignWorkspaceAdminCMD extends AdminClientCMD {

	private static final String WORKSPACE_NAME_KEY = "workspace-name";
	private static final String USER_EMAIL_PASSWORD_KEY = "user-email";

	@Override
	protected void doProcessCMD(Map<String, String> aArguments) throws Exception {

		// Differs from the assignWorkspace command only in the final true flag; keys missing from
		// the map are passed on as null.
		adminClient.assignWorkspaceToUser(aArguments.get(WORKSPACE_NAME_KEY), aArguments.get(USER_EMAIL_PASSWORD_KEY), true);

	}

	@Override
	public String getCommand() {
		return "assignWorkspaceAdmin";
	}

	@Override
	public String getDescription() {
		return "assign workspace to user and make him an admin there";
	}

	@Override
	public String[] getArgumentKeys() {
		return new String[] { WORKSPACE_NAME_KEY, USER_EMAIL_PASSWORD_KEY };
	}

}
