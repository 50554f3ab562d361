package de.welreren.rs.job.service.job;

import java.util.Date;
import java.util.List;

/**
 * Active jobs can also be listed by expiry time.
 */
public interface JobActiveDAO extends JobDAO {

	/**
	 * select all job-id's where job.expires<aDate
	 */
	public List<String> selectByExpired(Date aDate) throws Exception;
	
}
