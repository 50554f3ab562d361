/*
 * On start, checks the stored content of the workspace ACL service and then of the user ACL
 * service before the base start runs; an exception from either check propagates and aborts start.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.auth.api.user.UserACLService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;

public class ServerValidationServiceImpl extends RSAbstractService{
	private WorkspaceACLService workspaceACLService;
	private UserACLService userACLService;
	
	@Override
	public void start() throws Exception {
		this.workspaceACLService.validateContent();
		this.userACLService.validateContent();
		super.start();
	}

	public void setWorkspaceACLService(final WorkspaceACLService aWorkspaceACLService) {
		this.workspaceACLService = aWorkspaceACLService;
	}

	public void setUserACLService(final UserACLService aUserACLService) {
		this.userACLService = aUserACLService;
	}
}
