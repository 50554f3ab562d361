/*
 * Persistence contract for lock tokens. The lock service and the expiry collector use it, and SQL
 * Server and MySQL implementations are shown.
 */
package de.welreren.common.lock.service;

import de.welreren.common.lock.api.RSLockToken;

import java.util.Date;
import java.util.List;

public interface LockDAO
{
	/**
	 * Must run inside a transaction for the lock to guard the following count and insert.
	 */
	public void getExclusiveLock() throws Exception;
	public int count(String aResourceID) throws Exception;
	public void insert(RSLockToken aToken) throws Exception;
	public void updateExpires(String aID,Date aDate) throws Exception;
	public void delete(String aID) throws Exception;
	public RSLockToken selectByID(String aID) throws Exception;
	public List<String> selectAll() throws Exception;
	public List<String> selectByResource(String aResourceID) throws Exception;
	public List<String> selectByGroup(String aGroup) throws Exception;
	public List<String> selectExpired(Date aDate) throws Exception;
}
