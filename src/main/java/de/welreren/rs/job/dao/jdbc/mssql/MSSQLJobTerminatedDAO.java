/*
 * SQL Server store for terminated jobs, bound to rs_job_terminated, adding a listing of every
 * stored id.
 */
package de.welreren.rs.job.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.job.service.job.JobTerminatedDAO;

import java.util.List;

public class MSSQLJobTerminatedDAO extends MSSQLJobDAO implements JobTerminatedDAO {

    //---------------------------------------------------------------
    //--- MSSQLJobDAO-API
    //---------------------------------------------------------------

	@Override
	protected String getTable() {
		return "rs_job_terminated";
	}
	
    //---------------------------------------------------------------
    //--- JobTerminatedDAO-API
    //---------------------------------------------------------------
	
	@Override
	public List<String> selectAll() throws Exception {
		// Returns each row's id in no set order, or an empty list if there are none. It maps with
		// a new StringRowMapper per call rather than the shared JOB_ID_ROW_MAPPER.
		return getTemplate().query("select id from " + getTableName(getTable()), new StringRowMapper(), new Object[0]);
	}

}
