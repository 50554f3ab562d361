/*
 * Puts a cache of lock tokens keyed by ID in front of the database-backed service. Each write
 * first runs the parent method, then updates or removes the cached entry. getByID reads through
 * the cache. Because the parent's list methods and releaseAll call getByID and release, they go
 * through these overrides too. setCache must be called before any other method.
 */
package de.welreren.common.lock.service;

import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.core.cache.JCSCacheGroup;

import org.apache.jcs.JCS;

public class LockServiceCached
	extends LockServiceImpl
{
	private JCSCacheGroup<RSLockToken,RSLockServiceException> cache;
	
	@Override
	public void stop()
	{
		super.stop();
		cache.stop();
	}
	
	@Override
	public RSLockToken acquire(String aGroup,String aResourceID,long aTime,int aMaxLocksNumber) throws RSLockServiceException
	{
		RSLockToken token=super.acquire(aGroup,aResourceID,aTime,aMaxLocksNumber);
		// Returns whatever the cache hands back from put.
		return (cache.put(token.getID(),token));
	}
	
	@Override
	public void release(String aID,boolean aIgnoreUnknown) throws RSLockServiceException
	{
		super.release(aID,aIgnoreUnknown);
		cache.remove(aID);
	}
	
	@Override
	public void releaseAll() throws RSLockServiceException
	{
		super.releaseAll();
		// Each release in the parent loop has already removed its own entry; the reset also drops
		// any others.
		cache.reset();
	}

	@Override
	public void releaseExpired(String aID) throws RSLockServiceException
	{
		super.releaseExpired(aID);
		cache.remove(aID);
	}
	
	@Override
	public RSLockToken protract(String aID, long aTime) throws RSLockServiceException
	{
		RSLockToken token=super.protract(aID,aTime);
		return(cache.put(token.getID(),token));
	}
	
	@Override
	public RSLockToken getByID(String aID) throws RSLockServiceException
	{
		// On a miss the token is loaded from the database and stored under the requested ID.
		RSLockToken result=cache.get(aID);
		if (result==null)
		{
			result=super.getByID(aID);
			result=cache.put(aID,result);
		}
		return result;
	}
	
	public void setCache(JCS aCache)
	{
		// The factory makes cache failures surface as the service's own RSLockServiceException,
		// carrying the message and cause.
		this.cache=new JCSCacheGroup<RSLockToken,RSLockServiceException>();
		this.cache
			.cache(aCache)
			.log(log)
			.tag("lock-token")
			.factory
			(
    	new JCSCacheGroup.ExceptionFactory<RSLockServiceException>()
    	{
				@Override
				public RSLockServiceException create
				(
					String aMessage,
					Throwable aReason
				)
				{
					return (new RSLockServiceException(aMessage,aReason));
				}
    	}
    );
	}
}
