/*
 * Binds the shared job persistence to the rs_job_terminated table and lists every stored ID, using
 * a new string row mapper on each call instead of the shared one.
 */
package de.welreren.rs.job.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.job.service.job.JobTerminatedDAO;

import java.util.List;

public class MySQLJobTerminatedDAO extends MySQLJobDAO implements JobTerminatedDAO {

	@Override
	protected String getTable() { return "rs_job_terminated"; }

	@Override
	public List<String> selectAll() throws Exception {
		return getTemplate().query(
								new StringBuilder("select id from ")
										.append(getTableName(getTable()))
										.toString(),
								new StringRowMapper(),
								new Object[0]
								);
	}

}
