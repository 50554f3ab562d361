/*
 * Guards a target WorkspaceACLService with access checks. Single reads and updates first load the
 * ACL from the target and resolve its workspace through the workspace service. They then build an
 * ACL path from that workspace and let the target check READ or UPDATE access before returning or
 * delegating. List results go through filter, which keeps only ACLs on which the current user gets
 * a GRANTED vote for READ. Create, the user-assignment methods, direct check, vote, current-user
 * and validation calls all throw RSException here. The target, path builder and workspace service
 * must be injected before use.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WorkspaceACLServiceSecured implements WorkspaceACLService{

	private WorkspaceACLService target = null;
	private ACLPathBuilder aclPathBuilder = null;
	private WorkspaceService workspaceService = null;
	
	//helpers
	private List<RSWorkspaceACL> filter(List<RSWorkspaceACL> aList) throws RSException{
		List<RSWorkspaceACL> list = new ArrayList<RSWorkspaceACL>();
		// The current user is fetched once from the target and reused for every vote in the loop.
		RSACLUser user = target.getCurrentUser();
		RSACLAction action = RSACLAction.READ;
		Iterator<RSWorkspaceACL> iter = aList.iterator();
		while(iter.hasNext()){
			RSWorkspaceACL next = iter.next();
			RSWorkspace workspace = workspaceService.getByID(next.getWorkspace());
			// An ACL whose workspace cannot be found is dropped silently, whereas the single-ACL
			// lookups throw access denied in that case.
			if(workspace!=null){
				RSACLPath path = (new RSACLPath()).path(aclPathBuilder.getPath(workspace));
				RSACLVote vote = target.vote(next,path,user,action);
				// Only a GRANTED vote keeps the ACL; every other vote result excludes it.
				if(RSACLVote.GRANTED.equals(vote)) list.add(next);
			}
		}
		return list;
	}
	
	//WorkspaceACLService
	public RSWorkspaceACL create(RSWorkspaceACL aACL) throws RSException{ throw new RSException("unsupported method call");}
	public RSWorkspaceACL update(RSWorkspaceACL aACL) throws RSException{
		if(aACL==null) throw new RSAccessDeniedException("access denied -> illegal null-acl");
		// The stored ACL is loaded by ID so the check uses the workspace saved with it, not
		// whatever workspace the caller's object names.
		RSWorkspaceACL loaded = target.getByID(aACL.getID());
		if(loaded==null) throw new RSAccessDeniedException("access denied -> unknown workspace-acl[{{acl}}]").code("rs.security.access-denied.unknown-workspace-acl").add("acl",aACL.getID());
		RSWorkspace workspace = workspaceService.getByID(loaded.getWorkspace());
		if(workspace==null) throw new RSAccessDeniedException("access denied -> unknown workspace[{{ws}}]")
			.code("rs.security.access-denied.unknown-workspace").add("ws",loaded.getWorkspace());
		RSACLPath path = (new RSACLPath()).path(aclPathBuilder.getPath(workspace));
		// The update reaches the target only after checkAccess returns without throwing for the
		// stored workspace.
		target.checkAccess(loaded.getWorkspace(),path,RSACLAction.UPDATE);
		return target.update(aACL);
	}
	public RSWorkspaceACL addUserToWorkspace(String aUser, String aWorkspace, boolean aAdmin) throws RSException{ throw new RSException("unsupported method call");}
	public RSWorkspaceACL removeUserFromWorkspace(String aUser, String aWorkspace) throws RSException{ throw new RSException("unsupported method call");}
	public RSWorkspaceACL assignWorkspaceToUsers(String aWorkspace, List<RSProperties> aUsers) throws RSException{ throw new RSException("unsupported method call");}
	public List<RSWorkspaceACL> assignUserToWorkspaces(String aUser, List<RSProperties> aWorkspaces) throws RSException{ throw new RSException("unsupported method call");}
	public RSWorkspaceACL getByID(String aID) throws RSException{
		RSWorkspaceACL loaded = target.getByID(aID);
		// A missing ACL yields null rather than access denied, unlike update, which throws for an
		// unknown ID.
		if(loaded==null) return null;
		else{
			RSWorkspace workspace = workspaceService.getByID(loaded.getWorkspace());
			// An ACL that exists but points to a workspace the workspace service cannot find is
			// reported as access denied.
			if(workspace==null) throw new RSAccessDeniedException("access denied -> unknown workspace[{{ws}}]")
				.code("rs.security.access-denied.unknown-workspace").add("ws",loaded.getWorkspace());
			RSACLPath path = (new RSACLPath()).path(aclPathBuilder.getPath(workspace));
			target.checkAccess(loaded.getWorkspace(),path,RSACLAction.READ);
			return loaded;
		}
	}
	/**
	 * The target's full list for the user is loaded first and then reduced to the entries readable
	 * by the current user.
	 */
	public List<RSWorkspaceACL> getByUser(String aUser) throws RSException{ return filter(target.getByUser(aUser));}
	/**
	 * Follows the same load, resolve, check READ, return sequence as getByID.
	 */
	public RSWorkspaceACL getByWorkspace(String aWorkspace) throws RSException{
		RSWorkspaceACL loaded = target.getByWorkspace(aWorkspace);
		if(loaded==null) return null;
		else{
			RSWorkspace workspace = workspaceService.getByID(loaded.getWorkspace());
			if(workspace==null) throw new RSAccessDeniedException("access denied -> unknown workspace[{{ws}}]")
				.code("rs.security.access-denied.unknown-workspace").add("ws",loaded.getWorkspace());
			RSACLPath path = (new RSACLPath()).path(aclPathBuilder.getPath(workspace));
			target.checkAccess(loaded.getWorkspace(),path,RSACLAction.READ);
			return loaded;
		}
	}

	/**
	 * These low-level check, vote and current-user calls are unsupported on this wrapper; the
	 * class itself invokes them on the target.
	 */
	public void checkAccess(String aWorkspaceID, RSACLPath aPath, RSACLAction aAction) throws RSException{	throw new RSException("unsupported method call");}
	public void checkAccess(String aWorkspaceID, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction) throws RSException{throw new RSException("unsupported method call");}
	public RSACLVote vote(RSWorkspaceACL aWSACL, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction) throws RSException{throw new RSException("unsupported method call");}
	public RSACLUser getCurrentUser() throws RSException{throw new RSException("unsupported method call");};
	
	//validator
	public void validateContent() throws RSException { throw new RSException("unsupported method call");}
	
	//setter
	public void setTarget(WorkspaceACLService aTarget) {
		this.target = aTarget;
	}
	
	public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
		aclPathBuilder = aAclPathBuilder;
	}
	
	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}
}
