/*
 * SQL Server store for scheduled jobs, bound to rs_job_scheduled, adding a listing of every stored
 * id.
 */
package de.welreren.rs.job.dao.jdbc.mssql;

import de.welreren.rs.job.service.job.JobScheduledDAO;

import java.util.List;

public class MSSQLJobScheduledDAO extends MSSQLJobDAO implements JobScheduledDAO {

    //---------------------------------------------------------------
    //--- MSSQLJobDAO-API
    //---------------------------------------------------------------

	@Override
	protected String getTable() {
		return "rs_job_scheduled";
	}
	
    //---------------------------------------------------------------
    //--- JobScheduledDAO-API
    //---------------------------------------------------------------
	
	@Override
	public List<String> selectAll() throws Exception {
		// Unfiltered and unordered: returns the id of every row, or an empty list when the table
		// is empty.
		return getTemplate().query("select id from " + getTableName(getTable()), JOB_ID_ROW_MAPPER, new Object[0]);
	}

}
