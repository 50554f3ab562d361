/*
 * Holds the JDBC statements shared by the job tables: subclasses supply only the table name
 * through getTable, and each select, insert, update and delete builds its SQL around that name.
 * Full rows are read back through one shared row mapper, while an ID-only mapper serves subclass
 * queries that return job IDs. Locks and properties are written as serialized byte arrays bound as
 * BLOB parameters, and the status is stored by its string form. validateTableStructure checks
 * twelve expected columns and then registers as lockable the same qualified table name that
 * getExclusiveLock later passes to the lock call.
 */
package de.welreren.rs.job.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.service.job.JobDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public abstract class MySQLJobDAO extends MySQLLockableDAO implements JobDAO {

	/**
	 * Static, so a single mapper instance is shared by every DAO instance and every call.
	 */
	protected static final MySQLJobRowMapper	JOB_ROW_MAPPER    = new MySQLJobRowMapper();
	protected static final StringRowMapper		JOB_ID_ROW_MAPPER = new StringRowMapper();
	
//--- abstract methods -----------------------------------------------------
	protected abstract String getTable();
	
//--- methods from superclass ----------------------------------------------
	@Override
	protected void validateTableStructure() throws Exception {
		// Column names and type names alternate in pairs; they match the column lists in insert
		// and update, so adding a column to the SQL needs a matching pair here.
		validateTableStructure(toUpperCase(getSchema()),
								toUpperCase(getTable()),
								"ID"			, "CHAR",
								"CREATED"		, "TIMESTAMP",
								"UPDATED"		, "TIMESTAMP",
								"GENERATION"	, "BIGINT",
								"EDITION"		, "BIGINT",
								"LOCKS"			, "LONGBLOB",
								"STATUS"		, "CHAR",
								"ACTIVATED"		, "TIMESTAMP",
								"EXPIRES"		, "TIMESTAMP",
								"JOB_TERMINATED"	, "TIMESTAMP",
								"REALM"			, "CHAR",
								"PROPERTIES"	, "LONGBLOB"
								);

		// Runs only after the column check has returned normally.
		systemDAO.ensureTableLockable(getTableName(getTable()));
	}
	
//=== business-methods =====================================================
//--- delete ---------------------------------------------------------------
	@Override
	public void delete(String aID) throws Exception {
		// An unknown ID matches no rows and passes silently, since the affected-row count is
		// discarded.
		getTemplate().update(
							new StringBuilder("delete from ")
									.append(getTableName(getTable()))
									.append(" where id=?")
									.toString(),
							new Object[] { aID }
							);
	}
	
//--- selectByID -----------------------------------------------------------
	@Override
	public RSJob selectByID(String aID) throws Exception {
		// Uses a list query rather than a single-object lookup, so a missing row can come back as
		// null instead of an exception.
		List<RSJob> items = getTemplate().query(
										new StringBuilder("select * from ")
												.append(getTableName(getTable()))
												.append(" where id=?")
												.toString(),
										JOB_ROW_MAPPER,
										new Object[] { aID }
										);
		// The id column is treated as unique; two or more matches are reported as an unchecked
		// exception naming the ID.
		if (items.size() > 1) {
			throw new RuntimeException(new StringBuilder("multiple entries for request 'selectByID': ").append(aID).toString());
		}
		
		// No row for the ID yields null, which callers must check.
		if (items.isEmpty()) return null;
		return items.get(0);
	}
	
//--- insert ---------------------------------------------------------------
	@Override
	public void insert(RSJob aJob) throws Exception {
		// Rejected before any SQL is built, since every parameter below reads from the job.
		if (aJob == null) throw new Exception("illegal null-job");
		
		// The twelve values must follow the column list exactly, with locks sixth and properties
		// last; both are wrapped as BLOB-typed values so the serialized bytes bind as binary, and
		// a null status is written as SQL NULL.
		getTemplate().update(
						new StringBuilder("insert into ")
								.append(getTableName(getTable()))
								.append(" (id, created, updated, generation, edition, locks, status, activated, expires, job_terminated, realm, properties)")
								.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)")
								.toString(),
						new Object[] {
							aJob.getID(),
							aJob.getCreated(),
							aJob.getUpdated(),
							
							aJob.getGeneration(),
							aJob.getEdition(),
							
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getLocks())),

							aJob.getStatus() == null ? null : aJob.getStatus().toString(),
							aJob.getActivated(),
							aJob.getExpires(),
							aJob.getTerminated(),
							
							aJob.getRealm(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getProperties()))
						}
						);
	}
	
//--- update ---------------------------------------------------------------
	@Override
	public void update(RSJob aJob) throws Exception {
		// Same null guard as insert.
		if (aJob == null) throw new Exception("illegal null-job");

		// Same value order as insert except that the ID moves to the end to bind the where clause;
		// an ID with no row updates nothing and raises no error.
		getTemplate().update(
						new StringBuilder("update ")
								.append(getTableName(getTable()))
								.append(" set created=?, updated=?, generation=?, edition=?, ")
								.append("locks=?, status=?, activated=?, expires=?, ")
								.append("job_terminated=?, realm=?, properties=? where id=?")
								.toString(),
						new Object[] {
							aJob.getCreated(),
							aJob.getUpdated(),
							
							aJob.getGeneration(),
							aJob.getEdition(),

							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getLocks())),
							
							aJob.getStatus() == null ? null : aJob.getStatus().toString(),
							aJob.getActivated(),
							aJob.getExpires(),
							aJob.getTerminated(),

							aJob.getRealm(),
							new SqlParameterValue(Types.BLOB, toByteArray(aJob.getProperties())),

							aJob.getID()
						}
						);
	}
	
//--- getExclusiveLock -----------------------------------------------------
	@Override
	public void getExclusiveLock() throws Exception {
		// Locks only this subclass's table, so the active, scheduled and terminated tables are
		// locked separately.
		systemDAO.getExclusiveLock(getTableName(getTable()));
	}
	
}
