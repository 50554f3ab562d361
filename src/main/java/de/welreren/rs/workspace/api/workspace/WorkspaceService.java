package de.welreren.rs.workspace.api.workspace;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;

import java.util.List;

/**
 * RemoteServer workspace service interface.
 * @category Workspace
 */
public interface WorkspaceService {
	/**
	 * create a workspace - allowed for current user
	 * @param aWorkspace content with unique id will be overwritten
	 * @return persistent entity item
	 * @throws RSException if something went wrong
	 */
	RSWorkspace create(RSWorkspace aWorkspace) throws RSException;
	
	/**
	 * update a workspace - based on the optimistic locking principle, only a single update is allowed.
	 * Each time the optimistic locking id changes after an update
	 * @param aWorkspace the updated content. 
	 * @return persistent and updated workspace object
	 * @throws RSException if something went wrong
	 */
	RSWorkspace update(RSWorkspace aWorkspace) throws RSException;
	
	/**
	 * get the workspace by ID
	 * @param aID workspace ID
	 * @return requested workspace, never <null>
	 * @throws RSException if something went wrong or workspace not found
	 */
	RSWorkspace getByID(String aID) throws RSException;
	
	/**
	 * get the workspace by UNIQUE name
	 * @param aName workspace name
	 * @return requested workspace, never <null>
	 * @throws RSException if something went wrong or workspace not found
	 */
	RSWorkspace getByName(String aName) throws RSException;
	
	/**
	 * search a workspace
	 * @param aQuery search criterias
	 * @return resulting workspaces
	 * @throws RSException if something went wrong
	 */
	List<RSWorkspace> getByQuery(RSWorkspaceQuery aQuery) throws RSException;
	
}
