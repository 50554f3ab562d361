package de.welreren.rs.workspace.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

import java.util.List;

/**
 * service for {@link RSWorkspaceObject RSWorkspaceObjects}
 * 
 * @param <T> type of workspace object
 */
public interface WorkspaceObjectService<T extends RSWorkspaceObject> {
	
	/**
	 * creates a new workspace object <code>aEntity</code>
	 * 
	 * @param aEntity newly created entity
	 * 
	 * @return persisted entity
	 * 
	 * @throws RSException could not create entity
	 */
	public T create(T aEntity) throws RSException;

	/**
	 * update <code>aEntity</code>
	 *  
	 * @param aEntity entity to update
	 * 
	 * @return updated entity
	 *  
	 * @throws RSException could not update entity
	 */
	public T update(T aEntity)
			throws RSException;

	/**
	 * @param aID requested ID
	 * 
	 * @return workspace object with given id
	 * 
	 * @throws RSException could not load workspace object
	 */
	public T getByID(String aID)
			throws RSException;

	/**
	 * @param aWorkspaceID requested workspace ID 
	 * 
	 * @return objects in workspace <code>aWorkspaceID</code>
	 * 
	 * @throws RSException could not select workspace objects
	 */
	public List<T> getByWorkspace(String aWorkspaceID) throws RSException;

	/**
	 * delete object <code>aID</code>
	 * 
	 * @param aID ID of workspace object to delete
	 * 
	 * @throws RSException could not delete workspace object
	 */
	public void delete(String aID) throws RSException;
}
