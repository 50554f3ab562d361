/*
 * Stores workspace access-control lists in SQL Server across two tables: one row per ACL in the
 * main table, plus one row per granted user in a user table keyed by acl_id. Every read that
 * returns an ACL first loads its main row, then runs a second query for its user names and
 * attaches them as a set. Writes handle the main row first and the user rows second, while delete
 * removes the user rows before the main row. Locks, user groups and access rules are written as
 * VARBINARY parameters built by toByteArray.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceACLRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * a dao for workspace acls to use with microsoft sql server
 *
 */
public class MSSQLWorkspaceACLDAO extends AbstractJdbcDAO implements WorkspaceACLDAO {
	
	// constants...
	private static final WorkspaceACLRowMapper WORKSPACE_ACL_ROW_MAPPER = new WorkspaceACLRowMapper();
	/**
	 * Column mappers for the user table: one yields the user names of an ACL, the other the ACL
	 * ids granted to a user.
	 */
	private static final StringRowMapper       WORKSPACE_ACL_USER_ROW_MAPPER = new StringRowMapper("acl_user");
	private static final StringRowMapper       WORKSPACE_ACL_ID_ROW_MAPPER = new StringRowMapper("acl_id");

	/**
	 * Both names go through getTableName before use in SQL; the user table holds one row for each
	 * pairing of an ACL id with a user name.
	 */
	private static final String WORKSPACE_ACL_TABLE_NAME = "rs_workspace_acl";
	private static final String WORKSPACE_ACL_USER_TABLE_NAME = "rs_workspace_acl_user";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Checks the main ACL table against name/type pairs, with schema and table names
		// upper-cased first.
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_ACL_TABLE_NAME), 
				"ID",           "CHAR",
				"CREATED",      "DATETIME",
				"UPDATED",      "DATETIME",
				"GENERATION",   "BIGINT",
				"EDITION",      "BIGINT",
				"LOCKS",        "VARBINARY|IMAGE",
				"WORKSPACE",    "CHAR",
				"USER_GROUPS",  "VARBINARY|IMAGE",
				"ACCESS_RULES", "VARBINARY|IMAGE"
		);

		// The user table needs only the two columns that link an ACL id to a user name.
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_ACL_USER_TABLE_NAME), 
				"ACL_ID",           "CHAR",
				"ACL_USER",         "CHAR"
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String aID) throws Exception
	{
		// User rows go first, so the ACL row is removed only after its dependent entries; an
		// unknown id deletes nothing in either table.
		getTemplate().update("delete from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_id=?", aID);
		getTemplate().update("delete from "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" where id=?",          aID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspaceACL selectByID(String aID) throws Exception
	{
		List<RSWorkspaceACL> result = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" where id=?", WORKSPACE_ACL_ROW_MAPPER, aID);

		// More than one row for an id breaks the one-row-per-ACL rule and is raised as an
		// unchecked exception rather than picking one.
		if (result.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
		}
		else if (result.isEmpty()==true) // return null!
		{
			// An unknown id yields null, and the user table is not queried at all.
			return null;
		}

		RSWorkspaceACL acl = result.get(0);

		// Users are fetched by the same id as the ACL row.
		List<String> userResult = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_id=?", WORKSPACE_ACL_USER_ROW_MAPPER, aID);

		// Collecting into a HashSet drops repeats, so user rows alice, bob, alice give a set of
		// two names.
		acl.setUsers(new HashSet<String>(userResult));

		return acl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspaceACL selectByWorkspace(String aWorkspace) throws Exception
	{
		// Same single-row rule as selectByID but keyed by workspace, so at most one ACL may exist
		// per workspace.
		List<RSWorkspaceACL> result = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" where workspace=?", WORKSPACE_ACL_ROW_MAPPER, aWorkspace);

		if (result.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByWorkspace': "+aWorkspace);
		}
		else if (result.isEmpty()==true) // return null!
		{
			return null;
		}

		RSWorkspaceACL acl = result.get(0);

		// load the users!!

		List<String> userResult = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_id=?", WORKSPACE_ACL_USER_ROW_MAPPER, acl.getID());

		// Users were looked up by the ACL's own id, not by the workspace value used for the first
		// query.
		acl.setUsers(new HashSet<String>(userResult));

		return acl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RSWorkspaceACL> selectByUser(String aUser) throws Exception
	{
		List<RSWorkspaceACL> acls = new ArrayList<RSWorkspaceACL>();

		// Finds every ACL id granted to the user, then loads each one through selectByID, costing
		// two further queries per id.
		List<String> ids = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_user=?", WORKSPACE_ACL_ID_ROW_MAPPER, aUser);

		for (String next: ids)
		{
			RSWorkspaceACL acl = selectByID(next);

			// An id whose ACL row is gone comes back null and is skipped; a user listed twice
			// under one ACL makes that ACL appear twice in the result.
			if (acl != null) acls.add(acl);
		}

		return acls;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<RSWorkspaceACL> selectAll() throws Exception
	{
		// One query for all ACL rows, then one user query per ACL; an empty table returns an empty
		// list with no further queries.
		List<RSWorkspaceACL> result = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_TABLE_NAME), WORKSPACE_ACL_ROW_MAPPER, new Object[0]);

		// load the users!!

		for (RSWorkspaceACL next: result)
		{
			List<String> userResult = getTemplate().query("select * from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_id=?", WORKSPACE_ACL_USER_ROW_MAPPER, next.getID());

			next.setUsers(new HashSet<String>(userResult));
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(RSWorkspaceACL aACL) throws Exception
	{
		if (aACL==null)
		{
			// A null ACL is rejected with a checked exception before any SQL runs.
			throw new Exception("illegal null-workspace-acl");
		}

		// Binary fields are wrapped as SqlParameterValue with Types.VARBINARY, so the driver is
		// given the SQL type explicitly instead of inferring it from the value.
		getTemplate().update("insert into "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" (id, created, updated, generation, edition, locks, workspace, user_groups, access_rules) values(?,?,?,?,?,?,?,?,?)", 
				aACL.getID(),
				aACL.getCreated(),
				aACL.getUpdated(),
				aACL.getGeneration(),
				aACL.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getLocks())),
				aACL.getWorkspace(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getUserGroups())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getAccessRules()))
		);

		// insert the user entries...

		if (aACL.getUsers()!=null)
		{
			// A null user set stores only the main row; otherwise each user becomes one row
			// pairing the ACL id with the name.
			for (String next: aACL.getUsers())
			{
				getTemplate().update("insert into "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" (acl_id, acl_user) values(?,?)", aACL.getID(), next);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(RSWorkspaceACL aACL) throws Exception
	{
		if (aACL==null)
		{
			throw new Exception("illegal null-workspace-acl");
		}

		// Every column except id is overwritten from the object, matched by id.
		getTemplate().update("update "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, user_groups=?, access_rules=? where id=?", 
				aACL.getCreated(),
				aACL.getUpdated(),
				aACL.getGeneration(),
				aACL.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getLocks())),
				aACL.getWorkspace(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getUserGroups())),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aACL.getAccessRules())),
				aACL.getID()
		);

		// delete all and insert the new user list...

		getTemplate().update("delete from "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" where acl_id=?", aACL.getID());

		// insert the user entries...

		if (aACL.getUsers()!=null)
		{
			// The user list is replaced wholesale: the old rows were just deleted, so a null user
			// set leaves the ACL with no user rows at all.
			for (String next: aACL.getUsers())
			{
				getTemplate().update("insert into "+getTableName(WORKSPACE_ACL_USER_TABLE_NAME)+" (acl_id, acl_user) values(?,?)", aACL.getID(), next);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getExclusiveLock() throws Exception
	{
		// The table hints take an exclusive lock on the whole ACL table, which SQL Server holds
		// until the surrounding transaction ends; the returned rows are discarded, since only the
		// lock matters.
		getTemplate().queryForList("select * from "+getTableName(WORKSPACE_ACL_TABLE_NAME)+" with (xlock, tablockx)", new Object[0]);
	}
}
