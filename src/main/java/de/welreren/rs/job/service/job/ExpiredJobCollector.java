/*
 * Finds active jobs whose expiry time has passed and asks the job service to terminate each one.
 * run first reads the expired IDs in their own serializable read-only transaction, committed
 * before any termination starts. Each termination is handled on its own: a failure for one ID is
 * logged as a warning and the loop moves on. The DAO, service and transaction manager setters must
 * all have been called before run.
 */
package de.welreren.rs.job.service.job;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.job.JobService;

import java.util.Date;
import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ExpiredJobCollector extends RSAbstractService implements Runnable {

	
	private JobActiveDAO						activeDAO;
	private JobService							service;
	private AbstractPlatformTransactionManager	txManager;
	
	// loads the IDs of expired jobs in a separate read-only transaction
	private List<String> selectExpired() throws Throwable {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		
		// REQUIRES_NEW suspends any surrounding transaction, so this read commits independently of
		// the terminations that follow.
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(true);
		
		TransactionStatus status = txManager.getTransaction(def);
		
		try {
			// A job expiring exactly at this instant is not included, because the query compares
			// with strict less-than.
			List<String> jobs = activeDAO.selectByExpired(new Date());
			
			txManager.commit(status);
			return jobs;
		} catch (Throwable t) {
			// Rolls back before rethrowing so the transaction is not left open; run catches the
			// rethrown error.
			txManager.rollback(status);
			throw t;
		}
	}
	
//--- from Runnable --------------------------------------------------------
	@Override
	public void run() {
		try {
			List<String> jobs = selectExpired();
			
			for (String next : jobs) {
				try {
					log.info(new StringBuilder().append("expired job[").append(next).append("] detected -> trying to terminate...").toString());
					
					// IDs were read earlier and may have changed state since; any exception from
					// this call is caught for this job alone.
					service.terminate(next, null);
					
					log.info(new StringBuilder().append("expired job[").append(next).append("] terminated").toString());
				} catch (Throwable t) {
					log.warn(new StringBuilder().append("can not collect expired job[").append(next).append("]: ").append(t.getMessage()).toString());
				}
			}
		} catch (Throwable t) {
			// Reached only when reading the ID list fails, in which case no job is terminated in
			// this run.
			log.error("can not collect expired jobs", t);
		}
	}
	
//--- setter for spring ----------------------------------------------------
	public void setActiveDAO(JobActiveDAO aActiveDAO) { activeDAO = aActiveDAO; }
	
	public void setService(JobService aService) { service = aService; }

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) { txManager = aTxManager; }
}
