/*
 * Wraps another TXFormService and checks workspace ACL rights before passing calls to it. Reads
 * call the target first; a single result is checked with checkAccess for READ, and lists are
 * filtered down to the forms whose READ vote is GRANTED. Create checks CREATE against the supplied
 * form. Update and phase switch first load the stored form and check its stored workspace and
 * path, so values the caller changed do not affect the check. The target, ACL service and path
 * builder are injected through setters and must all be set before any call; delete and
 * getExclusiveLock always throw.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

 /**
 * TXFormService security wrapper around core-service.  
 *
 */
public class TXFormServiceSecured implements TXFormService {

	private TXFormService target;
	private WorkspaceACLService workspaceACLService;
	private ACLPathBuilder aclPathBuilder;
	
	/**
	 * Fails with code rs.workspace-acl.unknown, carrying the workspace ID as a parameter, instead
	 * of returning null, so callers never see a missing ACL.
	 */
	private RSWorkspaceACL getWorkspaceACL( String aWorkspaceID ) throws RSException {	
		RSWorkspaceACL acl = this.workspaceACLService.getByWorkspace(aWorkspaceID);
		if (null == acl) {
			RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
    		e.code("rs.workspace-acl.unknown");
    		e.add("workspace", aWorkspaceID);
    		throw e;
		}
		return acl;
	}
	
	/**
	 * Builds a new list and never changes the input; null or empty input gives an empty list.
	 */
	private List<RSTXForm> filter( List<RSTXForm> aList ) throws RSException {
		List<RSTXForm> list = new ArrayList<RSTXForm>();
		if (null != aList && !aList.isEmpty()) {
			// The ACL and the current user are fetched once, from the first form's workspace, and
			// reused for every form. A form from another workspace is therefore still voted
			// against the first form's ACL.
			RSTXForm txform = aList.get(0);
			String workspaceID = txform.getWorkspace();
			RSWorkspaceACL workspaceACL = getWorkspaceACL(workspaceID);
			RSACLUser user = workspaceACLService.getCurrentUser();
			RSACLAction action = RSACLAction.READ;
			for (RSTXForm form : aList) {
				RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(form));
				RSACLVote vote = workspaceACLService.vote(workspaceACL, path, user, action);
				// Any vote other than GRANTED silently drops the form; no exception is raised.
				if (RSACLVote.GRANTED.equals(vote)) {
					list.add(form);
				}
			}			
			return list;
		}
		return list;
	}
	
 	public RSTXForm getByID( String aID ) throws RSException {
 		RSTXForm txform = this.target.getByID(aID);
 		// An unknown ID returns null before any ACL check, so a caller cannot tell "missing" from
 		// "allowed".
 		if (null == txform) {
 			return null;
 		}
 	 	RSACLPath path = new RSACLPath().path(this.aclPathBuilder.getPath(txform));
 	 	// The form is returned only if checkAccess returns normally.
 	 	this.workspaceACLService.checkAccess(txform.getWorkspace(), path, RSACLAction.READ);
 		return txform;
 	}
 	
 	public List<RSTXForm> getByWorkspace( String aWorkspace ) throws RSException {
 		List<RSTXForm> txformList = this.target.getByWorkspace(aWorkspace);
 		return this.filter(txformList);
 	}
 	
 	public List<RSTXForm> getByWorkspaceAndPhases( String aWorkspace, Set<RSLifecyclePhase> aPhases ) throws RSException {
 		List<RSTXForm> txformList = this.target.getByWorkspaceAndPhases(aWorkspace, aPhases);
 		return this.filter(txformList);
 	}
 	
 	public RSTXForm create( RSTXForm aTxform ) throws RSException {
 		if (null == aTxform) {
 			// Rejects null as access denied rather than with a null-pointer error.
 			throw new RSAccessDeniedException("access denied -> illegal null-txform");
 		}
 	 	// The path comes from the caller's form because nothing is stored yet.
 	 	RSACLPath path = new RSACLPath().path(this.aclPathBuilder.getPath(aTxform));
    	this.workspaceACLService.checkAccess(aTxform.getWorkspace(), path, RSACLAction.CREATE);
    	return this.target.create(aTxform);
 	}
 	
 	public RSTXForm update( RSTXForm aTxform ) throws RSException {
 		if (null == aTxform) {
 			throw new RSAccessDeniedException("access denied -> illegal null-txform");
 		}
 		// The check below uses the stored form's workspace and path, not those in aTxform. An
 		// unknown ID is reported as access denied with code
 		// rs.security.access-denied.unknown-txform.
 		RSTXForm loaded = this.target.getByID(aTxform.getID());
 		if (null == loaded) {
 			RSAccessDeniedException dex = new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]");
 			dex.code("rs.security.access-denied.unknown-txform").add("txform", aTxform.getID());
 			throw dex;
 		}
 	 	RSACLPath path = new RSACLPath().path(this.aclPathBuilder.getPath(loaded));
 	 	this.workspaceACLService.checkAccess(loaded.getWorkspace(), path, RSACLAction.UPDATE);
 		// The caller's object, not the loaded one, is what the target stores.
 		return this.target.update(aTxform);
 	}
 	
 	public void delete( String aID ) throws RSException {
 		// Always throws, whatever the ID.
 		throw new RSException("unsupported method call");
 	}
 	
 	public RSTXForm switchToLifecyclePhase( String aID, RSLifecyclePhase aPhase ) throws RSException {
 		RSTXForm loaded = this.target.getByID(aID);
 		if (null == loaded) {
 			RSAccessDeniedException dex = new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]");
 			dex.code("rs.security.access-denied.unknown-txform").add("txform", aID);
 			throw dex;
 		}
 	 	RSACLPath path = new RSACLPath().path(this.aclPathBuilder.getPath(loaded));
    	// Switching the lifecycle phase requires the DELETE right on the stored form.
    	this.workspaceACLService.checkAccess(loaded.getWorkspace(), path, RSACLAction.DELETE);
    	return this.target.switchToLifecyclePhase(aID, aPhase);
 	}
 	
 	public void getExclusiveLock() throws RSException {
 		throw new RSException("unsupported method call");
 	}
 	
 	/**
 	 * Setter injection; all three setters must run before any service method is called.
 	 */
 	public void setTarget( TXFormService aTarget ) {
 		this.target = aTarget;
 	}
 	
 	public void setWorkspaceACLService( WorkspaceACLService aWorkspaceACLService ) {
 		this.workspaceACLService = aWorkspaceACLService;
 	}
 	
 	public void setAclPathBuilder( ACLPathBuilder aAclPathBuilder ) {
 		this.aclPathBuilder = aAclPathBuilder;
 	}

}
