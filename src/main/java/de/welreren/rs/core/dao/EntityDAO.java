package de.welreren.rs.core.dao;

import de.welreren.rs.core.api.RSEntity;

public interface EntityDAO<T extends RSEntity> {

	public abstract void insert(T aProcessInstance) throws Exception;
	
	public abstract T selectByID(String aID) throws Exception;
	
	public abstract void update(T aProcessInstance) throws Exception;
	
	public abstract void delete(String aID) throws Exception;
	
	/**
	 * No return value; failure to get the lock surfaces only as an exception.
	 */
	public abstract void getExclusiveLock() throws Exception;
}
