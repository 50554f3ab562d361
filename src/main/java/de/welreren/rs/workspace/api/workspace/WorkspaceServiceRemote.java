package de.welreren.rs.workspace.api.workspace;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceUser;

/**
 * RemoteServer workspace service interface for protocol transfer with 
 * management of specific extensions of the standard WorkspaceService
 * @category Workspace
 */
public interface WorkspaceServiceRemote {
	
	/**
	 * get the workspace user by ID
	 * @param aID the ID to search for
	 * @return the remote container with the found object
	 * @throws RSException if something went wrong
	 */
	RSEntityRemote<RSWorkspaceUser> getWorkspaceUser(String aID) throws RSException;
	
	/**
	 * get the workspace by ID
	 * @param aID workspace ID
	 * @return the remote container with the found object
	 * @throws RSException if something went wrong
	 */
	RSEntityRemote<RSWorkspace> getByID(String aID) throws RSException;
}
