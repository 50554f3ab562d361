/*
 * Manages jobs through the statuses SCHEDULED, ACTIVE and TERMINATED, keeping each job in the DAO
 * that matches its status and moving it to another DAO when the status changes. activate,
 * terminate and protract lock all three DAOs, look the job up in the scheduled, active and
 * terminated stores in that order, check the allowed transition and write. Each mutating call
 * registers a callback that logs and fires a created, updated or deleted event only after the
 * transaction commits. start() must run after the setters and before any other call, because it
 * builds the status-to-DAO map that updateJobDAO and protract read.
 */
package de.welreren.rs.job.service.job;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSStatusChangeException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Class-level settings apply to every public method unless overridden (see getByID); rollbackFor
 * makes an escaping RSException roll the transaction back, so a failed transition leaves no
 * half-done move between DAOs.
 */
@Transactional(
	readOnly = false,
	propagation = Propagation.REQUIRED,
	isolation = Isolation.SERIALIZABLE,
	rollbackFor = { RSException.class }
)
public class JobServiceImpl extends RSService<RSJob> implements JobService {

	private SystemService systemService;
	private AbstractPlatformTransactionManager txManager;
	private JobScheduledDAO scheduledDAO;
	private JobActiveDAO activeDAO;
	private JobTerminatedDAO terminatedDAO;
	// Milliseconds (20000 = 20 s) passed to incrementExpires on schedule, activate and protract;
	// terminate leaves the expiry unchanged.
	private long expireTime = 20000L;
	private Map<RSJobStatus,JobDAO> daoMap;

	//=== AbstractService

	@Override public void start() throws Exception {
		// Copies the DAO references held at this moment, so the setters must already have run; a
		// DAO set after start() is not seen by the map.
		daoMap = new HashMap<RSJobStatus,JobDAO>();
		daoMap.put(RSJobStatus.SCHEDULED, scheduledDAO);
		daoMap.put(RSJobStatus.ACTIVE, activeDAO);
		daoMap.put(RSJobStatus.TERMINATED, terminatedDAO);
		super.start();
	}

	//=== JobService ===

	@Override public RSJob schedule(RSJob aJob) throws RSException {
		try {
			// The job is built fresh: only realm and properties come from aJob, its ID and status
			// are ignored, and a null aJob gives a job with neither.
			RSJob job = new RSJob();
			job.init();
			job.setID(systemService.getNextID());
			job.setStatus(RSJobStatus.SCHEDULED);
			job.incrementExpires(expireTime);
			if (aJob != null) {
				job.setRealm(aJob.getRealm());
				job.setProperties(aJob.getProperties());
			}
			scheduledDAO.insert(job);
			// Switches the shared transaction manager to synchronize only on actual transactions;
			// when no synchronization is active, the job is still inserted and returned but no
			// created event is fired.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override public void afterCompletion(int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info(new StringBuilder("job[").append(job).append("] created").toString());
							fireCreated(job);
						}
					}
				});
			}
			return job;
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	@Override public RSJob activate(String aID,final RSProperties aProperties)
																																				throws RSException {
		try {
			// Locks are taken before the lookup, in the same fixed order used by terminate and
			// protract.
			getExclusiveLock();
			RSJob job = scheduledDAO.selectByID(aID);
			if (job == null) job = activeDAO.selectByID(aID);
			if (job == null) job = terminatedDAO.selectByID(aID);
			// All three stores were searched, so this means the ID is unknown anywhere.
			if (job == null) throw new RSUnknownEntityException("job",aID);
			final RSJob loaded = job;
			// Only a SCHEDULED job may be activated; an ACTIVE or TERMINATED one raises
			// RSStatusChangeException naming its current status and ACTIVE.
			if (!RSJobStatus.SCHEDULED.equals(loaded.getStatus())) {
				throw new RSStatusChangeException("rs-job", aID, loaded.getStatus(),RSJobStatus.ACTIVE);
			}
			loaded.setStatus(RSJobStatus.ACTIVE);
			loaded.setActivated(new Date());
			loaded.incrementExpires(expireTime);
			loaded.addProperties(aProperties);
			loaded.touch();
			// Different DAOs, so the row is deleted from the scheduled store and inserted into the
			// active one within this transaction.
			updateJobDAO(loaded, RSJobStatus.SCHEDULED, RSJobStatus.ACTIVE);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override public void afterCompletion(int aTxStatus) {
						// On rollback the callback does nothing, so no listener hears about a
						// change that was undone.
						if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info(new StringBuilder("job[").append(loaded).append("] activated").toString());
							fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	@Override public RSJob terminate(String aID,final RSProperties aProperties)
																																				throws RSException {
		try {
			getExclusiveLock();
			RSJob job = scheduledDAO.selectByID(aID);
			if (job == null) job = activeDAO.selectByID(aID);
			if (job == null) job = terminatedDAO.selectByID(aID);
			if (job == null) throw new RSUnknownEntityException("job",aID);
			final RSJob loaded = job;
			// Captured before setStatus overwrites it, because updateJobDAO needs the source
			// store: an ACTIVE job goes through activeDAO.delete then terminatedDAO.insert.
			RSJobStatus oldStatus = loaded.getStatus();
			// Both SCHEDULED and ACTIVE jobs may be terminated; a second terminate fails with a
			// plain RSException.
			if (RSJobStatus.TERMINATED.equals(loaded.getStatus())) {
				throw new RSException(new StringBuilder("job[").append(aID).append("] already terminated").toString());
			}
			loaded.setStatus(RSJobStatus.TERMINATED);
			loaded.setTerminated(new Date());		
			loaded.addProperties(aProperties);
			loaded.touch();
			updateJobDAO(loaded, oldStatus, RSJobStatus.TERMINATED);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override public void afterCompletion(int aTxStatus) {
						if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info(new StringBuilder("job[").append(loaded).append("] terminated").toString());
							fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	// Overrides the class settings to read-only, takes no lock and returns null for an unknown ID
	// instead of throwing like the mutating methods.
	@Override
	@Transactional(
		readOnly = true,
		propagation = Propagation.REQUIRED,
		isolation = Isolation.SERIALIZABLE,
		rollbackFor = { RSException.class }			
	)
	public RSJob getByID(String aID) throws RSException {
		try {
			RSJob job = scheduledDAO.selectByID(aID);
			if (job == null) job = activeDAO.selectByID(aID);
			if (job == null) job = terminatedDAO.selectByID(aID);
			return job;
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	@Override public RSJob protract(String aID, RSProperties aProperties)
																					throws RSException {
		try {
			getExclusiveLock();
			RSJob job = scheduledDAO.selectByID(aID);
			if (job == null) job = activeDAO.selectByID(aID);
			if (job == null) job = terminatedDAO.selectByID(aID);
			if (job == null) throw new RSUnknownEntityException("job",aID);
			final RSJob loaded = job;
			// Only ACTIVE jobs can be protracted; SCHEDULED and TERMINATED are rejected.
			if (!(RSJobStatus.ACTIVE.equals(loaded.getStatus()))) {
				throw new RSException(new StringBuilder("cannot protract job[").append(aID).append("] with status[")
					.append(loaded.getStatus()).append("]").toString());
			}
			loaded.incrementExpires(expireTime);
			loaded.addProperties(aProperties);
			loaded.touch();
			// The status stays ACTIVE, so the map yields the active DAO and the row is updated in
			// place.
			daoMap.get(loaded.getStatus()).update(loaded);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
					@Override public void afterCompletion(int aTxStatus) {
						if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info(new StringBuilder("job[").append(loaded).append("] protracted").toString());
							fireUpdated(loaded);
						}
					}
				});
			}
			return loaded;
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	@Override public void delete(String aID)
																					throws RSException {
		try {
			// Only the terminated store is locked and searched; an ID that is unknown or held in
			// another store is a silent no-op with no event.
			terminatedDAO.getExclusiveLock();
			RSJob loaded = terminatedDAO.selectByID(aID);
			if (loaded != null) {
				// Rejects with code rs.job.invalid-delete-status when the stored status is not
				// TERMINATED.
				if (!(loaded.getStatus().equals(RSJobStatus.TERMINATED))) {
					throw new RSException("can only delete in status[TERMINATED]")
						.code("rs.job.invalid-delete-status");
				}
				terminatedDAO.delete(aID);
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
						@Override public void afterCompletion(int aTxStatus) {
							if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED) {
								log.info(new StringBuilder("job[").append(loaded).append("] deleted").toString());
								fireDeleted(loaded);
							}
						}
					});
				}		
			}
		} catch (RSException e) {
				throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	//=== implementation

	private void updateJobDAO(RSJob aJob,RSJobStatus aFrom,RSJobStatus aTo) throws Exception {
		JobDAO fromDAO = daoMap.get(aFrom);
		JobDAO toDAO = daoMap.get(aTo);
		// Same store means an in-place update; otherwise delete from the source, then insert into
		// the target, both inside the caller's transaction.
		if (fromDAO.equals(toDAO)) {
			fromDAO.update(aJob);
		} else {
			fromDAO.delete(aJob.getID());
			toDAO.insert(aJob);
		}
	}

	private void getExclusiveLock() throws Exception {
		// Fixed order scheduled, active, terminated for every caller of this helper.
		scheduledDAO.getExclusiveLock();
		activeDAO.getExclusiveLock();
		terminatedDAO.getExclusiveLock();
	}

	//=== configuration

	public void setSystemService(SystemService aSystemService) {
		this.systemService = aSystemService;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		this.txManager = aTxManager;
	}

	public void setScheduledDAO(JobScheduledDAO aScheduledDAO) {
		this.scheduledDAO = aScheduledDAO;
	}

	public void setActiveDAO(JobActiveDAO aActiveDAO) {
		this.activeDAO = aActiveDAO;
	}

	public void setTerminatedDAO(JobTerminatedDAO aTerminatedDAO) {
		this.terminatedDAO = aTerminatedDAO;
	}

}
