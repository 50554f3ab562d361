/*
 * Wraps workspace ACLs from the injected ACL service into remote entities that also carry the
 * referenced workspace and every listed user, each looked up by ID. Each public method delegates
 * to the ACL service and passes its result through getRSEntityRemote. That method returns null for
 * a missing ACL, attaches the workspace when the ACL names one, then hands off to addUsers. All
 * three services come in through setters and must be set before any lookup.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class WorkspaceACLServiceRemoteImpl extends RSAbstractService implements WorkspaceACLServiceRemote {

	private WorkspaceACLService workspaceACLService = null;
	private WorkspaceService workspaceService = null;
	private UserService userService = null;
	
	//helpers
	private RSEntityRemote<RSWorkspaceACL> addUsers(RSEntityRemote<RSWorkspaceACL> aEntity) throws RSException{
		// Copying the users into a HashSet drops duplicate IDs, so each user is fetched from the
		// user service and attached only once.
		Set<String> users = new HashSet<String>();
		users.addAll(aEntity.getObject().getUsers());
		Iterator<String> iter = users.iterator();
		while(iter.hasNext()){
			String next = iter.next();
			// The user ID is the key under which the looked-up user object is attached to the
			// entity.
			aEntity.add(next,userService.getByID(next));
		}
		return aEntity;
	}
	
	private RSEntityRemote<RSWorkspaceACL> getRSEntityRemote(RSWorkspaceACL aWorkspaceACL) throws RSException{
		if(aWorkspaceACL==null){
			return null;
		}
		RSEntityRemote<RSWorkspaceACL> entity = RSEntityRemote.create(aWorkspaceACL);
		String workspaceID = aWorkspaceACL.getWorkspace();
		// An ACL without a workspace ID still gets its users attached; only the workspace lookup
		// is skipped.
		if(workspaceID!=null){
			entity.add(workspaceID,workspaceService.getByID(workspaceID));
		}
		return addUsers(entity);
	}
	
	//WorkspaceACLServiceRemote
	public RSEntityRemote<RSWorkspaceACL> getByID(String aID) throws RSException{
		return getRSEntityRemote(workspaceACLService.getByID(aID));
	}
	public RSEntityRemote<RSWorkspaceACL> getByWorkspace(String aWorkspace) throws RSException{
		return getRSEntityRemote(workspaceACLService.getByWorkspace(aWorkspace));
	}
	public RSEntityRemote<RSWorkspaceACL> update(RSWorkspaceACL aACL) throws RSException{
		return getRSEntityRemote(workspaceACLService.update(aACL));
	}
	
	//setter
	public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
		this.workspaceACLService = aWorkspaceACLService;
	}
	
	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		this.workspaceService = aWorkspaceService;
	}
	
	public void setUserService(UserService aUserService) {
		this.userService = aUserService;
	}
}
