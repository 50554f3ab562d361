/*
 * Gives remote callers access to workspace lookups and wraps the results in RSEntityRemote after
 * checking the caller's security context. Both public methods first call checkSecurityContext.
 * That check requires an RSAuthenticationToken in SecurityContextHolder that carries the
 * ROLE_RS_USER authority. getWorkspaceUser combines the user service, the ACL service and the
 * workspace service to list the workspaces a user holds ACLs for.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceUser;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;
import de.welreren.rs.workspace.api.workspace.WorkspaceServiceRemote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * @see WorkspaceServiceRemote
 */
public class WorkspaceServiceRemoteImpl extends RSAbstractService implements WorkspaceServiceRemote {

	private UserService userService;
	private WorkspaceService workspaceService;
	private WorkspaceACLService workspaceACLService;
	
	private void checkSecurityContext() throws RSException {
		// The authentication is read from SecurityContextHolder, so the caller must store one
		// there before calling. A missing token, or one of another type, is refused with "access
		// denied".
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth == null || !(auth instanceof RSAuthenticationToken)) {
			throw new RSException("access denied");
		}			
		// check roles
		Collection<? extends GrantedAuthority> authorities = auth.getAuthorities();
		boolean bFoundUserRole = false;
		// Stops at the first authority named exactly ROLE_RS_USER. A caller holding only other
		// roles is refused.
		for (GrantedAuthority next : authorities) {
			if (next.getAuthority().equals("ROLE_RS_USER")) {
				bFoundUserRole = true;
				break;
			}
		}
		if (!bFoundUserRole) {
			throw new RSException("access denied");
		}		
	}
	
	@Override
	public RSEntityRemote<RSWorkspaceUser> getWorkspaceUser(String aUser)
	throws RSException {
		checkSecurityContext();
		
		RSUser user = userService.getByEmail(aUser);
		// An unknown email returns null rather than an empty wrapper.
		if (user == null) { return null; }
		
		List<RSWorkspace> workspaces = new ArrayList<RSWorkspace>();
		List<RSWorkspaceACL> acls = workspaceACLService.getByUser(user.getID());
		// Each ACL contributes the workspace it points to; ACLs whose workspace loads as null are
		// skipped.
		for (RSWorkspaceACL next : acls) {
			RSWorkspace ws = workspaceService.getByID(next.getWorkspace());
			if (ws != null) { workspaces.add(ws); }	
		}	

		RSWorkspaceUser wsUser = new RSWorkspaceUser();
		wsUser.setUser(user);
		wsUser.setWorkspaces(workspaces);
		
		RSEntityRemote<RSWorkspaceUser> result = new RSEntityRemote<RSWorkspaceUser>();
		result.setObject(wsUser);
		return result;
	}

	@Override
	public RSEntityRemote<RSWorkspace> getByID(String aID) throws RSException {
		checkSecurityContext();

		RSEntityRemote<RSWorkspace> result = new RSEntityRemote<RSWorkspace>();
		// The wrapper is returned even when no workspace is found, in which case it holds a null
		// object.
		result.setObject(workspaceService.getByID(aID));
		return result;		
	}

	/**
	 * @param aWorkspaceService the workspaceService to set
	 */
	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}

	/**
	 * @param aWorkspaceACLService the workspaceACLService to set
	 */
	public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
		workspaceACLService = aWorkspaceACLService;
	}

	/**
	 * @param aUserService the userService to set
	 */
	public void setUserService(UserService aUserService) {
		userService = aUserService;
	}
	
}
