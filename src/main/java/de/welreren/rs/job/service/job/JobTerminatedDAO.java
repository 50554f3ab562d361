/*
 * Terminated-job store that can also list IDs of stored jobs.
 */
package de.welreren.rs.job.service.job;

import java.util.List;

public interface JobTerminatedDAO extends JobDAO {

	public List<String> selectAll() throws Exception;
	
}
