/*
 * Declares scheduled-job table access, adding a listing of all IDs.
 */
package de.welreren.rs.job.service.job;

import java.util.List;

public interface JobScheduledDAO extends JobDAO {

	/**
	 * select all job-id's
	 */
	public List<String> selectAll() throws Exception;
	
}
