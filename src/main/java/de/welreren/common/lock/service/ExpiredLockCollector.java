/*
 * Removes lock tokens whose expiry has passed, meant to be run repeatedly as a Runnable. One pass
 * first reads the expired IDs in a short serializable transaction of its own and commits it. It
 * then releases each ID through the lock service in a separate new transaction, so one failed
 * release rolls back only itself.
 */
package de.welreren.common.lock.service;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ExpiredLockCollector
	extends RSAbstractService
	implements Runnable
{
	private AbstractPlatformTransactionManager txManager;
	private LockService lockService;
	private LockDAO lockDAO;
	
	@Override
	public void run()
	{
		try
		{
			// The cutoff is taken once, so every lock expiring during the pass waits for the next
			// run.
			List<String> lockIDs = this.selectExpired(new Date());
			// releaseExpired catches everything itself, so one failing ID does not stop the loop.
			// A failure while selecting aborts the whole pass and is only logged.
			for (String next : lockIDs) releaseExpired(next);
		}
		catch (Throwable t)
		{
			log.error("can not collect expired locks",t);
		}
	}
	
	/**
	 * On failure the selection is rolled back and the error rethrown to run.
	 */
	private List<String> selectExpired(Date aDate) throws Throwable
	{
		TransactionStatus status=null;
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
		def.setReadOnly(false);
		status = txManager.getTransaction(def);
		try
		{
			List<String> result = lockDAO.selectExpired(aDate);
			txManager.commit(status);
			return result;
		}
		catch (Throwable t)
		{
			txManager.rollback(status);
			throw t;
		}
	}

	private void releaseExpired(String aID)
	{
		TransactionStatus status = null;
		DefaultTransactionDefinition def=new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
		def.setReadOnly(false);
		status=txManager.getTransaction(def);
		try
		{
			lockService.releaseExpired(aID);
			txManager.commit(status);
		}
		catch (RSLockServiceException lse)
		{
			// The lock service wraps its failures, including an ID that no longer exists, as
			// RSLockServiceException; these are rolled back without logging.
			txManager.rollback(status);
		}
		catch (Throwable t)
		{
			// This branch also covers a failed commit, which may already have completed the
			// status, so rollback is skipped in that case.
			if (!status.isCompleted()) txManager.rollback(status);
			log.error("can not release expired lock",t);
		}
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager)
	{
		this.txManager=aTxManager;
	}

	public void setLockDAO(LockDAO aLockDAO)
	{
		this.lockDAO=aLockDAO;
	}

	public void setLockService(LockService aLockService)
	{
		this.lockService=aLockService;
	}
}
