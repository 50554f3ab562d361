/*
 * Fills a bounded job pool with jobs in SCHEDULED status from two sources: entity events received
 * as jobs change, and a run that scans the scheduled table. The scan reads all scheduled IDs in a
 * separate read-only transaction, then loads each job through the job service, stopping once the
 * pool reports no free space or the IDs run out. Both paths check the status before offering a
 * job, and pushToPool only logs whether the pool accepted it. Failures inside run are logged and
 * swallowed, so its caller never sees an exception.
 */
package de.welreren.rs.job.service.job;

import de.welreren.rs.core.api.RSEntityEvent;
import de.welreren.rs.core.api.pool.IndexPool;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobPoolFeeder;
import de.welreren.rs.job.api.job.JobService;

import java.util.Iterator;
import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class JobPoolFeederImpl extends RSAbstractService implements JobPoolFeeder, Runnable {

	
	private JobScheduledDAO						scheduledDAO;
	private JobService							service;
	private IndexPool<RSJob>					pool;
	private AbstractPlatformTransactionManager	txManager;
	
	// loads the IDs of all scheduled jobs in a separate read-only transaction
	private List<String> selectAll() throws Throwable {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		
		// REQUIRES_NEW keeps this read in its own short transaction, committed before any job is
		// loaded.
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(true);
		
		TransactionStatus status = txManager.getTransaction(def);
		
		try {
			List<String> jobs = scheduledDAO.selectAll();
			
			txManager.commit(status);
			return jobs;
		} catch (Throwable t) {
			txManager.rollback(status);
			throw t;
		}
	}

//--- from JobPoolFeeder ---------------------------------------------------
	@Override
	public void onEntityEvent(RSEntityEvent<RSJob> aEvent) {
		// push new entries into the pool
		if (pool.free() > 0) {
			// Events are dropped while the pool has no free space or when the job is in any other
			// status; a job still scheduled later can be picked up by the next run.
			if (RSJobStatus.SCHEDULED.equals(aEvent.entity.getStatus())) {
				if (log.isDebugEnabled()) {
					log.debug(new StringBuilder("push job[").append(aEvent.entity.getID()).append("] to pool").toString());
				}
				pushToPool(aEvent.entity);
			}
		}
	}
	
//--- from Runnable --------------------------------------------------------
	@Override 
	public void run() {
		try {
			// Skips the table read entirely when the pool is already full.
			if (pool.free() <= 0) return;
			
			List<String> jobs = selectAll();
			
			// The ID list is a snapshot taken before loading, so each job is fetched again and its
			// current status checked before it is offered.
			Iterator<String> it = jobs.iterator();

			// either the pool is full or we have no further entries :)
			while (pool.free() > 0 && it.hasNext()) {
				// process entity
				RSJob next = service.getByID(it.next());
				
				// if the entry has been processed in the meantime --> skip it.
				if (next != null && RSJobStatus.SCHEDULED.equals(next.getStatus())) {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuilder("push job[").append(next).append("] to pool").toString());
					}
					pushToPool(next);
				}
			}
			
		} catch (Throwable t) {
			// The try surrounds the whole loop, so a failure on one ID abandons the remaining IDs
			// of this run.
			log.warn(t);
		}
	}
	
	/**
	 * offers the job to the pool and logs whether
	 * it was accepted or rejected
	 */
	private void pushToPool(RSJob aJob) {
		// A non-null result from add counts as accepted and null as rejected; either way nothing
		// beyond the debug log happens.
		if (pool.add(aJob) != null) {
			if (log.isDebugEnabled()) {
				log.debug(
						new StringBuilder()
								.append("accepted by the pool: ")
								.append(aJob)
								.toString()
								);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug(
						new StringBuilder()
								.append("rejected by the pool: ")
								.append(aJob)
								.toString()
								);
			}
		}
	}
	
//--- setter for spring ----------------------------------------------------
	public void setScheduledDAO(JobScheduledDAO aScheduledDAO) { scheduledDAO = aScheduledDAO; }
	
	public void setPool(IndexPool<RSJob> aPool) { pool = aPool; }
	
	public void setService(JobService aService) { service = aService; }

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) { txManager = aTxManager; }
}
