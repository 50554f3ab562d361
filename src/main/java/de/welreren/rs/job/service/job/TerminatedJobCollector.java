/*
 * Removes terminated jobs whose last update is older than a configurable live time. run() first
 * reads the IDs from the terminated store in its own read-only serializable transaction, then
 * re-reads each job through JobService and calls JobService.delete once the age limit is passed. A
 * failure on one job is logged as a warning and the loop goes on; a failure while listing ends the
 * run with an error log.
 */
package de.welreren.rs.job.service.job;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;

import java.util.List;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TerminatedJobCollector extends RSAbstractService implements Runnable {

	private JobTerminatedDAO terminatedDAO;
	private JobService service;
	private AbstractPlatformTransactionManager txManager;
	/**
	 * Default is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private long terminatedLiveTime = 24L * 60L * 60L * 1000L;
	
	//=== private ===
	
	private List<String> selectTerminated() throws Throwable {
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		// Suspends any transaction of the caller, so the listing commits on its own before the
		// per-job service calls begin.
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(true);
		TransactionStatus status = txManager.getTransaction(def);
		try {
			List<String> jobs = terminatedDAO.selectAll();
			txManager.commit(status);
			return jobs;
		} catch (Throwable t) {
			// Rolls back and rethrows, so run() logs the listing failure as an error.
			txManager.rollback(status);
			throw t;
		}
	}
	
	//=== Runnable ===
	
	@Override public void run() {
		log.debug("terminated-job-collector runs...");
		try {
			for (String next : selectTerminated()) {
				try {
					// Re-read through the service because the job may have changed or been deleted
					// since the listing; null is skipped.
					RSJob job = service.getByID(next);
					// A non-terminated job lands in the per-job catch as a warning and is not
					// deleted.
					if (job != null && !(RSJobStatus.TERMINATED.equals(job.getStatus()))) {
						throw new Exception(new StringBuilder("found job[").append(next)
							.append("] in illegal status[").append(job.getStatus()).append("]").toString());
					}
					if (job != null) {
						// Strict comparison: a job updated at time T is deleted on the first run
						// where now exceeds T + 86,400,000 with the default live time.
						if (System.currentTimeMillis() > job.getUpdated().getTime()+terminatedLiveTime) {
							log.info(new StringBuilder("terminated job[").append(next)
								.append("] reached max-terminated-live-time -> trying to delete...")
								.toString());
							service.delete(next);
							log.info(new StringBuilder("terminated job[").append(next).append("] deleted").toString());
						}
					}
				} catch (Throwable t) {
					log.warn(new StringBuilder("can not collect terminated job[").append(next).append("]: ")
						.append(t.getMessage()).toString());
				}
			}
		} catch (Throwable t) {
			log.error("can not collect terminated jobs",t);
		}
	}
	
	//=== configuration ===
	
	public void setTerminatedDAO(JobTerminatedDAO aTerminatedDAO) {
		this.terminatedDAO = aTerminatedDAO;
	}

	public void setService(JobService aService) {
		this.service = aService;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		this.txManager = aTxManager;
	}

	public void setTerminatedLiveTime(long aTerminatedLiveTime) {
		this.terminatedLiveTime = aTerminatedLiveTime;
	}
	
	
}
