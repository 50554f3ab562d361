package de.welreren.rs.workspace.api.workspace;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSWorkspaceACL;

import java.util.List;

/**
 * RSWorkspace Access Control List service interface.
 * @category Workspace
 */
public interface WorkspaceACLService {
	/**
	 * create a workspace acl
	 * @param aACL content 
	 * @return persistent ACL item
	 * @throws RSException if something went wrong
	 */
	RSWorkspaceACL create(RSWorkspaceACL aACL) throws RSException;
	
	/**
	 * update a workspace acl - based on the optimistic locking principle, only a single update is allowed.
	 * Each time the optimistic locking id changes after an update
	 * @param aACL the updated content. 
	 * @return persistent and updated acl entry
	 * @throws RSException if something went wrong
	 */
	RSWorkspaceACL update(RSWorkspaceACL aACL) throws RSException;
	
	/**
	 * get the acl by ID with all nested content such as workspace, users and entry list
	 * @param aID 
	 * @return requested acl, never <null>
	 * @throws RSException if something went wrong or acl not found
	 */
	RSWorkspaceACL getByID(String aID) throws RSException;
	
	/**
	 * get the acl by workspace with all nested content such as workspace, users and entry list
	 * @param aWorkspace the workspace to search for
	 * @return requested acl, never <null>
	 * @throws RSException if something went wrong or workspace not found
	 */
	RSWorkspaceACL getByWorkspace(String aWorkspace) throws RSException;
	
	/**
	 * get all acl's where the user is included
	 * @param aUser a single user
	 * @return list of acl's where he is member (never <null>)
	 * @throws RSException if something went wrong
	 */
	List<RSWorkspaceACL> getByUser(String aUser) throws RSException;
	
	/**
	 * If the user has access allowed to the workspace then he is assigned to the ACL with assigned flag true.
	 * @param aWorkspace
	 * @param aPrincipalType
	 * @param aOpen if <true> then the workspace is not protected by a ACL
	 * @return the updated acl
	 * @throws RSException if something went wrong
	 */
	RSWorkspaceACL addUserToWorkspace(String aWorkspace, String aPrincipalType, boolean aOpen) throws RSException;
	
	/**
	 * the user is only removed when there is no longer a valid ACL entry for the user assigned to this workspace.
	 * @param aWorkspace
	 * @param aPrincipalType
	 * @return the updated acl
	 * @throws RSException when something went wrong
	 */
	RSWorkspaceACL removeUserFromWorkspace(String aWorkspace, String aPrincipalType) throws RSException;
	
	/**
	 * replace all users and assigns it to the provided user pool
	 * @param aWorkspaceName the workspace name
	 * @param aUserPool the user can be selected from the complete group of users
	 * @return the updated or created ACL
	 * @throws RSException if something went wrong
	 */
	RSWorkspaceACL assignWorkspaceToUsers(String aWorkspaceName, List<RSProperties> aUserPool) throws RSException;
	
	/**
	 * replace all workspaces and assigns it to the provided workspace pool
	 * @param aUserName the user name
	 * @param aWorkspacePool list of workspace properties which are tuples of name and id
	 * @return list of updated workspaces
	 * @throws RSException if something went wrong
	 */
	List<RSWorkspaceACL> assignUserToWorkspaces(String aUserName, List<RSProperties> aWorkspacePool) throws RSException;

	/**
	 * get the current user 
	 * @return the user, never <null>
	 * @throws RSException if something went wrong
	 */
	RSACLUser getCurrentUser() throws RSException;
	
	/**
	 * the user can test his entitlement to a specific path
	 * @param aWorkspaceACL the acl to vote for
	 * @param aPath the path in entry list
	 * @param aUser the user/group to find in the entry list
	 * @param aAction the access action
	 * @return the vote for the path
	 * @throws RSException if something went wrong
	 */
	RSACLVote vote(RSWorkspaceACL aWorkspaceACL, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction) throws RSException;
	
	/**
	 * check the access rights for the current user to a workspace
	 * @param aWorkspace the workspace name
	 * @param aPath the inner path, such as the repository path of test agent when the workspace is a test workspace
	 * @param aAction the access action
	 * @throws RSException if access not allowed for the current user
	 */
	void checkAccess(String aWorkspace, RSACLPath aPath, RSACLAction aAction) throws RSException; 
	
	/**
	 * check the access rights for a specific user to a workspace
	 * @param aWorkspaceName the workspace name
	 * @param aPath the inner path, such as the repository path of test agent when the workspace is a test workspace
	 * @param aUser the specific user to test
	 * @param aAction the access action
	 * @throws RSException if access not allowed for the given user
	 */
	void checkAccess(String aWorkspaceName, RSACLPath aPath, RSACLUser aUser, RSACLAction aAction) throws RSException;
	
	/**
	 * internal usage to check the content to maintain the content consistency
	 * @throws RSException if something went wrong
	 */
	void validateContent() throws RSException;
}
