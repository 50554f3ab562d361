/*
 * Shared Derby persistence for jobs, with one concrete subclass per table that supplies the name
 * through getTable. Every statement builds its table name with getTableName(getTable()). Rows are
 * read back through the single static JobRowMapper, so insert and update must write each column in
 * the form that mapper reads. Locks and properties travel as serialized byte arrays bound as BLOB,
 * and status travels as text.
 */
package de.welreren.rs.job.dao.jdbc.derby;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.dao.jdbc.JobRowMapper;
import de.welreren.rs.job.service.job.JobDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public abstract class DerbyJobDAO extends AbstractJdbcDAO implements JobDAO {

    //---------------------------------------------------------------
    //--- Constants
    //---------------------------------------------------------------
	
	protected static final JobRowMapper JOB_ROW_MAPPER = new JobRowMapper();
	/**
	 * Used by queries that select only the id column, giving a list of id strings.
	 */
	protected static final StringRowMapper JOB_ID_ROW_MAPPER = new StringRowMapper();
	
    //---------------------------------------------------------------
    //--- AbstractJdbcDAO-API
    //---------------------------------------------------------------
	
	protected abstract String getTable();
	
	@Override
	protected void validateTableStructure() throws Exception {
		// Expected columns as name/type pairs, with schema and table upper-cased. This list must
		// stay in step with the insert and update statements below.
		validateTableStructure(toUpperCase(getSchema()),
							   toUpperCase(getTable()),
							   "ID",          "CHAR",
							   "CREATED",     "TIMESTAMP",
							   "UPDATED",     "TIMESTAMP",
							   "GENERATION",  "BIGINT",
							   "EDITION",     "BIGINT",
							   "LOCKS",       "BLOB",
							   "STATUS",      "CHAR",
							   "ACTIVATED",   "TIMESTAMP",
							   "EXPIRES",     "TIMESTAMP",
							   "TERMINATED",  "TIMESTAMP",
							   "REALM",       "CHAR",
							   "PROPERTIES",  "BLOB");
	}
	
	@Override
	public void delete(String aID) throws Exception {
		getTemplate().update("delete from " + getTableName(getTable()) + " where id=?", aID);
	}

    //---------------------------------------------------------------
    //--- JobDAO-API
    //---------------------------------------------------------------
	
	@Override
	public RSJob selectByID(String aID) throws Exception {
		List<RSJob> items = getTemplate().query(	"select * from " + getTableName(getTable()) + " where id=?", JOB_ROW_MAPPER, aID);
		// Zero rows give null and one row gives the job. More than one row means the id is not
		// unique, which is treated as an error.
		if (items.size() > 1) {
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		} else if (items.isEmpty()) {
			return null;
		}
		return items.get(0);
	}

	@Override
	public void insert(RSJob aJob) throws Exception {
		if (aJob == null) {
			throw new Exception("illegal null-job");
		}
		// The value order must match the column list. Status is stored as its text and read back
		// by JobRowMapper through valueOf, so it must equal the enum constant name. Locks and
		// properties go through toByteArray and are bound explicitly as BLOB.
		getTemplate().update("insert into " + getTableName(getTable()) + " (id, created, updated, generation, edition, locks, status, activated, expires, terminated, realm, properties) values(?,?,?,?,?,?,?,?,?,?,?,?)",
							aJob.getID(),
							aJob.getCreated(),
							aJob.getUpdated(),
							aJob.getGeneration(),
							aJob.getEdition(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getLocks())),
							(aJob.getStatus() != null ? aJob.getStatus().toString() : null),
							aJob.getActivated(),
							aJob.getExpires(),
							aJob.getTerminated(),
							aJob.getRealm(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getProperties()))
		);
	}

	@Override
	public void update(RSJob aJob) throws Exception {
		if (aJob == null) {
			throw new Exception("illegal null-job");
		}
		// Every column except id is overwritten, and id is bound last for the where clause. If no
		// row matches, nothing changes and no error is raised here.
		getTemplate().update("update " + getTableName(getTable()) + " set created=?, updated=?, generation=?, edition=?, locks=?, status=?, activated=?, expires=?, terminated=?, realm=?, properties=? where id=?",
							aJob.getCreated(),
							aJob.getUpdated(),
							aJob.getGeneration(),
							aJob.getEdition(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getLocks())),
							(aJob.getStatus() != null ? aJob.getStatus().toString() : null),
							aJob.getActivated(),
							aJob.getExpires(),
							aJob.getTerminated(),
							aJob.getRealm(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getProperties())),
							aJob.getID()
		);
	}
	
	@Override
	public void getExclusiveLock() throws Exception {
		// Derby holds a table lock until the transaction ends, so this only guards statements run
		// later in the same transaction. A negative count from the template is treated as failure.
		int cnt = getTemplate().update("lock table " + getTableName(getTable()) + " in exclusive mode", new Object[0]);
		if (cnt < 0) {
			throw new Exception("can't get exclusive lock");
		}
	}
}
