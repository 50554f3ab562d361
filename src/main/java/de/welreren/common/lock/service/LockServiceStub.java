/*
 * Answers the lock service calls without keeping any state between them. acquire, protract and
 * getByID each build a fresh RSLockToken per call, the three release methods do nothing, and
 * getByGroup, getByResource and getAll each return a new empty list. Callers get tokens whose
 * expiry follows the requested duration, but no lock is recorded, so later calls never see earlier
 * ones.
 */
package de.welreren.common.lock.service;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * stub implementation of the lock service...
 */
public class LockServiceStub extends RSService<RSLockToken>
	implements LockService
{

	@Override
	public RSLockToken acquire(
		String aGroup, 
		String aResourceID,
		long aMilliSeconds, 
		int aMaxLocksNumber) 
		throws RSLockServiceException 
	{
		try{
			// A null resource id fails before any token is built; aGroup and aMaxLocksNumber are
			// never read.
			if( aResourceID == null )
				throw new RSException("illegal null-resource-id");
			RSLockToken token = new RSLockToken();
			token.init();
			token.setID("lock-1234");//TODO get unique id
			// Expiry counts from the token's creation time, e.g. created at t with aMilliSeconds
			// 5000 gives t + 5000.
			Date expires = new Date(token.getCreated().getTime() + aMilliSeconds);
			token.setExpires(expires);
			token.setResourceID(aResourceID);
			return token;
		}catch(RSLockServiceException x){
			// Lock exceptions are rethrown as they are so they are not wrapped a second time by
			// the catch below.
			throw x;
		}catch(Throwable t){
			throw new RSLockServiceException("can not acquire lock",t);
		}
	}

	@Override
	public RSLockToken protract(
		String aID, 
		long aMilliSeconds)
		throws RSLockServiceException 
	{
		try{
			RSLockToken token = new RSLockToken();
			token.init();
			token.setID(aID);
			// Measured from the current clock rather than any earlier expiry, since the stub has
			// no record of the lock: now plus aMilliSeconds.
			Date expires = new Date(System.currentTimeMillis() + aMilliSeconds);
			token.setExpires(expires);
			return token;
		}catch(Throwable t){
			throw new RSLockServiceException("can not protract lock: " + aID,t);
		}
	}

	@Override
	public void release(
		String aID, 
		boolean aIgnoreUnknown) 
		throws RSLockServiceException 
	{
		//the stub keeps no locks
	}

	@Override
	public void releaseAll()
		throws RSLockServiceException 
	{
		//the stub keeps no locks
	}

	@Override
	public RSLockToken getByID(
		String aID)
		throws RSLockServiceException
	{
		RSLockToken token = new RSLockToken();
		token.init();
		token.setID(aID);
		// The resource id is the same for every aID.
		token.setResourceID("res:1234");
		return token;
	}

	@Override
	public void releaseExpired(
		String aID) 
		throws RSLockServiceException 
	{
		//the stub keeps no locks
	}

	@Override
	public List<RSLockToken> getByGroup(
			String aGroup) 
		throws RSLockServiceException 
	{
		return new ArrayList<RSLockToken>();
	}

	@Override
	public List<RSLockToken> getByResource(
		String aResource) 
		throws RSLockServiceException 
	{
		return new ArrayList<RSLockToken>();
	}

	@Override
	public List<RSLockToken> getAll() 
		throws RSLockServiceException 
	{
		return new ArrayList<RSLockToken>();
	}
}
