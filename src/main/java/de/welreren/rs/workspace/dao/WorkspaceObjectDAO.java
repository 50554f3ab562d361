/*
 * Declares workspace-scoped lookups for one workspace object type T on top of the inherited
 * generic entity operations; each may throw any checked Exception.
 */
package de.welreren.rs.workspace.dao;

import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

import java.util.List;
import java.util.Set;

/**
 * DAO interface for RSWorkspaceObject entities
 * @category DAO
 */
public interface WorkspaceObjectDAO<T extends RSWorkspaceObject> extends EntityDAO<T> {

	/**
	 * Name plus workspace yields a single object, unlike the list-returning lookups.
	 */
	public T selectByNameAndWorkspace(String aName, String aWorkspace) throws Exception;
	
	public List<T> selectByWorkspace(String aWorkspace) throws Exception;
	
	public List<T> selectByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws Exception;
}
