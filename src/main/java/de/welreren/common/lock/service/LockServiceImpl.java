/*
 * Creates, extends, removes and lists lock tokens, with a limit on how many locks one resource may
 * hold at once. Every method runs in a serializable transaction, and work that must count or read
 * before writing first takes the DAO's exclusive table lock. After each change a synchronization
 * is registered on the current transaction, so the matching created, updated or deleted event
 * fires only once that transaction has committed. Any error other than RSLockServiceException is
 * wrapped in one, and that type triggers rollback.
 */
package de.welreren.common.lock.service;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.common.lock.api.RSMaxLocksNumberReachedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Transactional
(
	readOnly=false,
	propagation=Propagation.REQUIRED,
	isolation=Isolation.SERIALIZABLE,
	rollbackFor=RSLockServiceException.class
)
public class LockServiceImpl
	extends RSService<RSLockToken>
	implements LockService
{
	private AbstractPlatformTransactionManager txManager;
	private LockDAO lockDAO;
	private SystemService systemService;
	
	@Override
	public RSLockToken acquire
	(
		String aGroup,
		String aResourceID,
		long aMilliSeconds,
		int aMaxLocksNumber
	)
		throws RSLockServiceException
	{
		try
		{
			// This RSException is not an RSLockServiceException, so the catch below wraps it.
			if (aResourceID==null) throw new RSException("illegal null-resource-id").code("rs.lock.invalid-resource");
			
			// Taking the table lock before counting keeps two callers from both seeing room and
			// both inserting past the limit.
			lockDAO.getExclusiveLock();
			int lockCount=lockDAO.count(aResourceID);
			// For example, with a maximum of 2 and two existing locks the count 2 is already >= 2
			// and the request is refused. A maximum of 0 refuses every request.
			if (lockCount>=aMaxLocksNumber) throw new RSMaxLocksNumberReachedException(aResourceID,aMaxLocksNumber);
			
			final RSLockToken token=new RSLockToken();
			// init has to run before the expiry is derived, since the expiry is computed from the
			// creation time.
			token.init();
			token.setID(systemService.getNextID());
			// For example, a creation time t and 30000 ms give an expiry of t plus 30 seconds; a
			// negative duration gives a lock that is already expired.
			Date expires=new Date(token.getCreated().getTime()+aMilliSeconds);
			token.setExpires(expires);
			token.setResourceID(aResourceID);
			token.setGroup(aGroup);
			lockDAO.insert(token);
			
			// This sets synchronization on the shared transaction manager itself, not only for
			// this call.
			txManager.setTransactionSynchronization
			(
				AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION
			);
			// Without an active synchronization no listener is registered, so no created event is
			// fired.
			if (TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.registerSynchronization
				(
					new TransactionSynchronizationAdapter()
					{
						public void afterCompletion(int aStatus)
						{
							if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
							{
								log.info(new StringBuilder().append("lock[").append(token.getID()).append("] acquired").toString());
								fireCreated(token);
							}
						}
					}
				);
			}
			return token;
		}
		catch (RSLockServiceException e) { throw e; }
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not acquire lock",t);
		}
	}
	
	@Override
	public RSLockToken protract(String aID, long aMilliSeconds) throws RSLockServiceException
	{
		try
		{
			log.info(new StringBuilder().append("trying to proract lock [").append(aID).append("]").toString());
			lockDAO.getExclusiveLock();
			final RSLockToken token=lockDAO.selectByID(aID);
			if (token==null) throw new RSUnknownEntityException("lock",aID);
			// The new expiry counts from now, not from the old expiry. For example, 60000 ms
			// always gives now plus one minute.
			Date expires=new Date(System.currentTimeMillis()+aMilliSeconds);
			token.setExpires(expires);
			lockDAO.updateExpires(token.getID(),token.getExpires());
			
			txManager.setTransactionSynchronization
			(
				AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION
			);
			if (TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.registerSynchronization
				(
					new TransactionSynchronizationAdapter()
					{
						public void afterCompletion(int aStatus)
						{
							if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
							{
								log.info(new StringBuilder().append("lock[").append(token.getID()).append("] protracted").toString());
								fireUpdated(token);
							}
						}
					}
				);
			}
			return token;
		}
		catch(RSLockServiceException e) { throw e; }
		catch (Throwable t)
		{
			throw new RSLockServiceException(new StringBuilder().append("can not protract lock: ").append(aID).toString(),t);
		}
	}
	
	@Override
	public void release(String aID, boolean aIgnoreUnknown) throws RSLockServiceException
	{
		try
		{
			final RSLockToken token=lockDAO.selectByID(aID);
			if (token==null)
			{
				// With aIgnoreUnknown set, a missing lock returns quietly and registers no
				// listener.
				if (aIgnoreUnknown) return; else throw new RSUnknownEntityException("lock",aID);
			}
			
			lockDAO.delete(aID);
			
			txManager.setTransactionSynchronization
			(
				AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION
			);
			if (TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.registerSynchronization
				(
					new TransactionSynchronizationAdapter()
					{
						public void afterCompletion(int aStatus)
						{
							if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
							{
								log.info(new StringBuilder().append("lock[").append(token.getID()).append("] released").toString());
								fireDeleted(token);
							}
						}
					}
				);
			}
		}
		catch (RSLockServiceException e) { throw e; }
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not release lock",t);
		}
	}

	@Override
	public void releaseAll() throws RSLockServiceException
	{
		try
		{
			List<String> lockIDs=lockDAO.selectAll();
			// Passing true lets an ID deleted by someone else between the select and this call be
			// skipped. Each release registers its own deleted event; the listener below only logs.
			for (String next : lockIDs) release(next,true);
			
			txManager.setTransactionSynchronization
			(
				AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION
			);
			if (TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.registerSynchronization
				(
					new TransactionSynchronizationAdapter()
					{
						public void afterCompletion(int aStatus)
						{
							if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
							{
								log.info("all locks released");
							}
						}
					}
				);
			}
		}
		catch (RSLockServiceException lse) { throw lse; }
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not release lock",t);
		}
	}

	@Transactional
	(
		readOnly=true,
		propagation=Propagation.REQUIRED,
		isolation=Isolation.SERIALIZABLE,
		rollbackFor=RSLockServiceException.class
	)
	@Override
	public RSLockToken getByID(String aID) throws RSLockServiceException
	{
		try
		{
			// Null for an unknown ID.
			return lockDAO.selectByID(aID);
		}
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not load lock",t);
		}
	}

	@Transactional
	(
		readOnly=true,
		propagation=Propagation.REQUIRED,
		isolation=Isolation.SERIALIZABLE,
		rollbackFor=RSLockServiceException.class
	)
	@Override
	public List<RSLockToken> getByGroup(String aGroup)
		throws RSLockServiceException
	{
		try
		{
			List<RSLockToken> locks=new ArrayList<RSLockToken>();
			List<String> lockIDs=lockDAO.selectByGroup(aGroup);
			for (String next : lockIDs) locks.add(getByID(next));
			return locks;
		}
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not load locks",t);
		}
	}

	// With no method-level annotation, this one runs under the class's read-write transaction
	// settings, unlike getByGroup and getAll.
	@Override
	public List<RSLockToken> getByResource(String aResource)
		throws RSLockServiceException
	{
		try
		{
			List<RSLockToken> locks=new ArrayList<RSLockToken>();
			List<String> lockIDs=lockDAO.selectByResource(aResource);
			// The lookup goes through getByID, so a subclass override of it also serves these
			// lists.
			for (String next : lockIDs) locks.add(getByID(next));
			return locks;
		}
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not load locks",t);
		}
	}

	@Transactional
	(
		readOnly=true,
		propagation=Propagation.REQUIRED,
		isolation=Isolation.SERIALIZABLE,
		rollbackFor=RSLockServiceException.class
	)
	@Override
	public List<RSLockToken> getAll() throws RSLockServiceException
	{
		try
		{
			List<RSLockToken> locks=new ArrayList<RSLockToken>();
			List<String> lockIDs=lockDAO.selectAll();
			for (String next : lockIDs) locks.add(getByID(next));
			return locks;
		}
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not load locks",t);
		}
	}

	@Override
	public void releaseExpired(String aID) throws RSLockServiceException
	{
		try
		{
			final RSLockToken token=lockDAO.selectByID(aID);
			// Unlike release, an unknown ID always fails here; the expiry collector relies on this
			// exception to roll back that ID.
			if (token==null) throw new RSUnknownEntityException("lock",aID);
			lockDAO.delete(aID);
			
			txManager.setTransactionSynchronization
			(
				AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION
			);
			if (TransactionSynchronizationManager.isSynchronizationActive())
			{
				TransactionSynchronizationManager.registerSynchronization
				(
					new TransactionSynchronizationAdapter()
					{
						public void afterCompletion(int aStatus)
						{
							if (aStatus==TransactionSynchronization.STATUS_COMMITTED)
							{
								log.info(new StringBuilder().append("lock expired[").append(token.getID()).append("]").toString());
								fireDeleted(token);
							}
						}
					}
				);
			}
		}
		catch (RSLockServiceException lse) { throw lse; }
		catch (Throwable t)
		{
			throw new RSLockServiceException("can not release expired lock",t);
		}
	}
	
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
	{
		this.txManager=aTxManager;
	}
		
	public void setLockDAO(LockDAO aDAO)
	{
		lockDAO=aDAO;
	}
	
	public void setSystemService(SystemService aSystemService)
	{
		systemService=aSystemService;
	}
}
