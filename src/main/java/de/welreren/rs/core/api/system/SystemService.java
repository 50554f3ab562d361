/*
 * Hands out the next ID and manages a system lock that is acquired, extended or released by its
 * lock ID, or released when expired; lock and extend calls return RSProperties.
 */
package de.welreren.rs.core.api.system;

import de.welreren.rs.core.api.RSProperties;

public interface SystemService {

	String getNextID() throws SystemServiceException;
	
	RSProperties lockSystem() throws SystemServiceException;
	
	RSProperties protractSystemLock(String aLockID) throws SystemServiceException;
	
	void unlockSystem(String aLockID) throws SystemServiceException;
	
	boolean unlockExpired() throws SystemServiceException;
	
}
