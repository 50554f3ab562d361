/*
 * Guards a target MaterialService with workspace ACL checks before delegating to it. For each
 * material, aclPathBuilder derives the ACL path and workspaceACLService checks an action against
 * the material's workspace. The actions are CREATE for create, UPDATE (plus CREATE in a new
 * workspace) for update, READ for getByID and DELETE for delete. For update, getByID and delete
 * the stored material is loaded from the target first, so its stored workspace and path are what
 * get checked. getByWorkspace does not check access as a whole; it filters the loaded list and
 * keeps only the materials whose READ vote is GRANTED.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.material.MaterialService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class MaterialServiceSecured <T extends RSWorkspaceMaterial> implements MaterialService <T> {

	// --- Spring
	protected MaterialService <T> target;
	protected WorkspaceACLService workspaceACLService;
	protected ACLPathBuilder aclPathBuilder;
	
	// ---
	private RSWorkspaceACL getWorkspaceACL (
			String aWorkspace
			) throws RSException {
		
		RSWorkspaceACL ACL = workspaceACLService.getByWorkspace (aWorkspace);
		if (ACL == null) {
			RSException ex = new RSException ("no workspace-acl for workspace[{{workspace}}]");
			ex.code ("rs.workspace-acl.unknown");
			ex.add ("workspace", aWorkspace);
			throw ex;
		}
		
		return ACL;
	}
	
	/**
	 * Votes READ per material, with the current user fetched once. Each material's workspace ACL
	 * is looked up separately, and a workspace without an ACL makes getWorkspaceACL throw, which
	 * fails the whole call instead of dropping that material. An empty list gives an empty result,
	 * and kept materials stay in their loaded order.
	 */
	private List <T> filter (
			List <T> aList
			) throws RSException {
		
		List <T> result = new ArrayList <T> ();
		RSACLUser user = workspaceACLService.getCurrentUser ();
		RSACLAction action = RSACLAction.READ;
		
		for (T material : aList) {
			RSWorkspaceACL workspaceACL = getWorkspaceACL (material.getWorkspace ());
			RSACLPath path = new RSACLPath ()
					.path (aclPathBuilder.getPath (material));
			RSACLVote vote = workspaceACLService.vote (workspaceACL, path, user, action);
			if (RSACLVote.GRANTED.equals (vote)) {
				result.add (material);
			}
		}
		
		return result;
	}
	
	// ---------------------------------------------------------------------
	//   MaterialService <T>
	// ---------------------------------------------------------------------

	public T create (
			T aMaterial
			) throws RSException {
		
		// -------------------
		//    Access-Check
		// -------------------
		if (aMaterial == null)
			throw new RSAccessDeniedException ("access denied -> illegal null-material");
		
		// Checked against the incoming material, since nothing is stored yet, so the caller's
		// chosen workspace is the one that must permit CREATE.
		RSACLPath path = new RSACLPath ()
				.path (aclPathBuilder.getPath (aMaterial));
		workspaceACLService.checkAccess (aMaterial.getWorkspace (), path, RSACLAction.CREATE);
		
		return target.create (aMaterial);
	}

	public T update (
			T aMaterial
			) throws RSException {

		// -------------------
		//    Access-Check
		// -------------------
		if (aMaterial == null)
			throw new RSAccessDeniedException ("access denied -> illegal null-material");
		
		T loaded = target.getByID (aMaterial.getID ());
		if (loaded == null) {
			throw new RSAccessDeniedException ("access denied -> unknown material[{{material}}]")
					.code ("rs.security.access-denied.unknown-material")
					.add ("material", aMaterial.getID ());
		}
		
		RSACLPath path = new RSACLPath ()
				.path (aclPathBuilder.getPath (loaded));
		workspaceACLService.checkAccess (loaded.getWorkspace (), path, RSACLAction.UPDATE);
		
		String workspace = aMaterial.getWorkspace ();
		// Moving a material also needs CREATE in the target workspace, checked on the new
		// material's path. For example, a move from workspace "1" to "2" needs UPDATE in "1" and
		// CREATE in "2". The null-aware comparison treats null to null as no move, and null to "2"
		// or "2" to null as a move.
		if (workspace == null ? loaded.getWorkspace () != null : !workspace.equals (loaded.getWorkspace ())) {
			RSACLPath targetPath = new RSACLPath ()
					.path (aclPathBuilder.getPath (aMaterial));
			workspaceACLService.checkAccess (workspace, targetPath, RSACLAction.CREATE);
		}
		
		return target.update (aMaterial);
	}

	public T getByID (
			String aID
			) throws RSException {

		T material = target.getByID (aID);
		// An unknown ID returns null without any access check.
		if (material == null) return null;
		
		RSACLPath path = new RSACLPath ()
				.path (aclPathBuilder.getPath (material));
		workspaceACLService.checkAccess (material.getWorkspace (), path, RSACLAction.READ);
		
		return material;
	}

	public List <T> getByWorkspace (
			String aWorkspace
			) throws RSException {
		
		// -------------------
		//  Load and filter
		// -------------------
		return filter (target.getByWorkspace (aWorkspace));
	}

	public void delete (
			String aIdentifer 
			) throws RSException {
		
		T material = target.getByID (aIdentifer);
		// Deleting an unknown ID returns quietly, with no check and no call to the target.
		if (material == null) return;
		
		// -------------------
		//    Access-Check
		// -------------------
		RSACLPath path = new RSACLPath ()
				.path (aclPathBuilder.getPath (material));
		workspaceACLService.checkAccess (material.getWorkspace (), path, RSACLAction.DELETE);
		
		// -------------------
		//  Delegate
		// -------------------
		target.delete (aIdentifer);
	}

	
	// ---------------------------------------------------------------------
	//   Spring
	// ---------------------------------------------------------------------

	public void setTarget (MaterialService <T> aTarget) {
		target = aTarget;
	}
	public void setWorkspaceACLService (WorkspaceACLService aWorkspaceACLService) {
		workspaceACLService = aWorkspaceACLService;
	}
	public void setAclPathBuilder (ACLPathBuilder aAclPathBuilder) {
		aclPathBuilder = aAclPathBuilder;
	}
}
