/*
 * Binds the shared job persistence to the rs_job_active table and adds a lookup returning the IDs
 * of rows whose expires timestamp lies strictly before a given date.
 */
package de.welreren.rs.job.dao.jdbc.mysql;

import de.welreren.rs.job.service.job.JobActiveDAO;

import java.util.Date;
import java.util.List;

public class MySQLJobActiveDAO extends MySQLJobDAO implements JobActiveDAO {

	@Override
	protected String getTable() { return "rs_job_active"; }

	@Override
	public List<String> selectByExpired(Date aDate) throws Exception {
		return getTemplate().query(
								new StringBuilder("select id from ")
										.append(getTableName(getTable()))
										.append(" where expires<?")
										.toString(),
								JOB_ID_ROW_MAPPER,
								new Object[] { aDate }
								);
	}
	
}
