package de.welreren.rs.workspace.api.workspace;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceACL;

/**
 * RSWorkspace Access Control List service interface for remote transfer interface.
 * @category Workspace
 */
public interface WorkspaceACLServiceRemote {
	/**
	 * get the acl by ID with all nested content such as workspace, users and entry list
	 * @param aID 
	 * @return the remote container for the requested acl
	 * @throws RSException if something went wrong
	 */
	RSEntityRemote<RSWorkspaceACL> getByID(String aID) throws RSException;
	
	/**
	 * get the acl by workspace with all nested content such as workspace, users and entry list
	 * @param aWorkspace the workspace to search for
	 * @return the remote container for the requested acl
	 * @throws RSException if something went wrong
	 */
	RSEntityRemote<RSWorkspaceACL> getByWorkspace(String aWorkspace) throws RSException;
	
	/**
	 * update a workspace acl - based on the optimistic locking principle, only a single update is allowed.
	 * Each time the optimistic locking id changes after an update
	 * @param aACL the updated content. 
	 * @return the remote container for the persistent and updated acl entry
	 * @throws RSException if something went wrong
	 */
	RSEntityRemote<RSWorkspaceACL> update(RSWorkspaceACL aACL) throws RSException;
}
