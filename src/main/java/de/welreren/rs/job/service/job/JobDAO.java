package de.welreren.rs.job.service.job;

import de.welreren.rs.job.api.RSJob;

/**
 * Persistence for one job table. In the MySQL implementation, selectByID returns null for an
 * unknown id.
 */
public interface JobDAO {

	public void insert(RSJob aJob) throws Exception;

	public RSJob selectByID(String aID) throws Exception;
	
	public void update(RSJob aJob) throws Exception;
	
	public void delete(String aID) throws Exception;
	
	/**
	 * requests & gets an exclusive lock on the job-table in the DB
	 */
	public void getExclusiveLock() throws Exception;
	
}
