/*
 * Binds the shared job persistence to the rs_job_scheduled table and lists the IDs of every row in
 * it, unfiltered and unordered.
 */
package de.welreren.rs.job.dao.jdbc.mysql;

import de.welreren.rs.job.service.job.JobScheduledDAO;

import java.util.List;

public class MySQLJobScheduledDAO extends MySQLJobDAO implements JobScheduledDAO {

	@Override
	protected String getTable() { return "rs_job_scheduled"; }

	@Override
	public List<String> selectAll() throws Exception {
		return getTemplate().query(
								new StringBuilder("select id from ")
										.append(getTableName(getTable()))
										.toString(),
								JOB_ID_ROW_MAPPER,
								new Object[0]
								);
	}
	
}
