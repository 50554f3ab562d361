package de.welreren.rs.job.api.worker;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.job.api.RSJob;

public interface WorkerService {

	/**
	 * <p>
	 * Use the information about capabilities
	 * given in the request argument to match
	 * the job for this worker 
	 * </p>
	 * @return
	 * A response holding the job for this worker, 
	 * otherwise a response without a job
	 */
	public RSWorkResponse getWork(RSWorkRequest aRequest) throws RSException;

	/**
	 * Call this service method with properties, if you
	 * have achieved a state, or produced a result you
	 * want to persist during the processing. After calling
	 * this service-method the new properties of your job
	 * are accessible should the work be continued by any
	 * successor object working on the same job.
	 * 
	 * @param aID
	 * @param aProperties
	 * @return (RSJob) the updated entity
	 * @throws RSException
	 */
	public RSJob update(String aID, RSProperties aProperties) throws RSException;
	
	/**
	 * Properties may be null. RSWorker terminates with null when there are no result properties.
	 */
	public RSJob terminate(String aID, RSProperties aProperties) throws RSException;
	
}
