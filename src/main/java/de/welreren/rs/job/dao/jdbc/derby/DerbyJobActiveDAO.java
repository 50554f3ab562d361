/*
 * Derby store for active jobs, bound to rs_job_active, adding a lookup of the ids whose expiry has
 * passed.
 */
package de.welreren.rs.job.dao.jdbc.derby;

import de.welreren.rs.job.service.job.JobActiveDAO;

import java.util.Date;
import java.util.List;

public class DerbyJobActiveDAO extends DerbyJobDAO implements JobActiveDAO {

    //---------------------------------------------------------------
    //--- DerbyJobDAO-API
    //---------------------------------------------------------------

	@Override
	protected String getTable() {
		return "rs_job_active";
	}
	
    //---------------------------------------------------------------
    //--- JobActiveDAO-API
    //---------------------------------------------------------------
	
	@Override
	public List<String> selectByExpired(Date aDate) throws Exception {
		// The comparison is strict less-than. With aDate 12:00, a job expiring at 11:59 is
		// returned and one expiring at 12:00 is not. A NULL expires value never matches.
		return getTemplate().query("select id from " + getTableName(getTable()) + " where expires<?", JOB_ID_ROW_MAPPER, aDate);
	}

}
