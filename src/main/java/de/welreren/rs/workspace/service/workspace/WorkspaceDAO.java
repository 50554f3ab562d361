/*
 * Persistence operations for workspaces: insert, update, delete, lookup by ID or name, list and
 * query calls that return workspace IDs rather than objects, and an exclusive lock call. Every
 * method may throw any Exception.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;

import java.util.List;

public interface WorkspaceDAO {
	
	public void insert(RSWorkspace aWorkspace) throws Exception;
	public RSWorkspace selectByID(String aID) throws Exception;
	/**
	 * Returns IDs only; callers load each workspace separately through selectByID.
	 */
	public List<String> selectAll() throws Exception;
	public RSWorkspace selectByName(String aName) throws Exception;
	public List<String> selectByQuery(RSWorkspaceQuery aQuery) throws Exception;
	public void update(RSWorkspace aWorkspace) throws Exception;
	public void delete(String aID) throws Exception;
	public void getExclusiveLock() throws Exception;
}
