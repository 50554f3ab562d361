/*
 * Persists workspace ACLs across two tables: the main table holds one row per ACL with its
 * workspace and serialized locks, user groups and access rules, and a user table holds one
 * (acl_id, acl_user) row per user. Every read first fetches ACL rows and then fills each ACL's
 * user set with a second query on acl_id, and every write changes the ACL row and its user rows
 * together. Only the main table is made lockable and used for getExclusiveLock.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceACLRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceACLDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLWorkspaceACLDAO extends MySQLLockableDAO implements WorkspaceACLDAO {
	/**
	 * Maps a main-table row to an ACL; its user set is filled in separately from the user table.
	 */
	private static final WorkspaceACLRowMapper WORKSPACE_ACL_ROW_MAPPER = new WorkspaceACLRowMapper();
	/**
	 * Used when reading user rows to collect the user names of one ACL.
	 */
	private static final StringRowMapper WORKSPACE_ACL_USER_ROW_MAPPER = new StringRowMapper("acl_user");
	/**
	 * Used in selectByUser to collect the ids of the ACLs that list a given user.
	 */
	private static final StringRowMapper WORKSPACE_ACL_ID_ROW_MAPPER = new StringRowMapper("acl_id");

	private static final String WORKSPACE_ACL_TABLE_NAME = "rs_workspace_acl";
	private static final String WORKSPACE_ACL_USER_TABLE_NAME = "rs_workspace_acl_user";


	@Override
	protected void validateTableStructure() throws Exception {
		// The main table must have these columns, including generation, edition and locks, which
		// every ACL write also stores.
		validateTableStructure(toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_ACL_TABLE_NAME),
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "LONGBLOB",
				"WORKSPACE", "CHAR",
				"USER_GROUPS", "LONGBLOB",
				"ACCESS_RULES", "LONGBLOB");
		// The user table holds only the link column and the user column, has no lock columns, and
		// is not passed to ensureTableLockable.
		validateTableStructure(toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_ACL_USER_TABLE_NAME),
				"ACL_ID", "CHAR",
				"ACL_USER", "CHAR");
		// @REVIEW check table lockable or not
		systemDAO.ensureTableLockable(getTableName(WORKSPACE_ACL_TABLE_NAME));
	}

	/**
	 * Removes the user rows of the id first, then the ACL row; an unknown id deletes nothing in
	 * either table.
	 */
	@Override
	public void delete(String aID) throws Exception {
		// delete acl users
		getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?",
				new Object[] { aID });

		// delete workspace acl
		getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where id=?",
				new Object[] { aID });
	}

	@Override
	public RSWorkspaceACL selectByID(String aID) throws Exception {
		// select workspace acl
		List<RSWorkspaceACL> result1 = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where id=?",
				WORKSPACE_ACL_ROW_MAPPER,
				new Object[] { aID } );
		// The ACL id is expected to be unique, so several rows raise an error, and no row gives
		// null without querying users.
		if (result1.size() > 1)
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		if (result1.isEmpty())
			return null;

		// select workspace acl users
		RSWorkspaceACL acl = result1.get(0);
		// Users are attached as a HashSet, so a user listed twice for the same ACL appears once,
		// and an ACL without user rows gets an empty set rather than null.
		List<String> result2 = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?",
				WORKSPACE_ACL_USER_ROW_MAPPER,
				new Object[] { aID } );
		acl.setUsers(new HashSet<String>(result2));

		return acl;
	}

	@Override
	public RSWorkspaceACL selectByWorkspace(String aWorkspace) throws Exception {
		// select by workspace
		List<RSWorkspaceACL> result = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " where workspace=?",
				WORKSPACE_ACL_ROW_MAPPER,
				new Object[] { aWorkspace } );
		// At most one ACL per workspace is accepted; a second row for the same workspace makes the
		// lookup fail instead of picking one.
		if (result.size() > 1)
			throw new RuntimeException("multiple entries for request 'selectByWorkspace': " + aWorkspace);
		if (result.isEmpty())
			return null;

		// select workspace acl users
		RSWorkspaceACL acl = result.get(0);
		// The user lookup uses the id of the row found, since only the workspace was known.
		List<String> result2 = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?",
				WORKSPACE_ACL_USER_ROW_MAPPER,
				new Object[] { acl.getID() } );
		acl.setUsers(new HashSet<String>(result2));

		return acl;
	}

	@Override
	public List<RSWorkspaceACL> selectByUser(String aUser) throws Exception {
		List<RSWorkspaceACL> acls = new ArrayList<RSWorkspaceACL>();
		// Finds the ACL ids listing the user, then loads each full ACL with selectByID, which
		// costs two more queries per id; a user in three ACLs leads to one id query plus six
		// further queries.
		List<String> ids = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_user=?",
				WORKSPACE_ACL_ID_ROW_MAPPER,
				new Object[] { aUser } );

		for (String next : ids) {
			RSWorkspaceACL acl = selectByID(next);
			// A user row whose ACL row no longer exists yields null and is skipped, and a user
			// listed twice under one ACL id makes that ACL appear twice.
			if (acl != null)
				acls.add(acl);
		}

		return acls;
	}

	@Override
	public List<RSWorkspaceACL> selectAll() throws Exception {
		// select all acls
		List<RSWorkspaceACL> result = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_TABLE_NAME),
				WORKSPACE_ACL_ROW_MAPPER,
				new Object[] { } );

		// select users for each acl
		for (RSWorkspaceACL next : result) {
			// One extra query per ACL fills its users, so n ACLs take n + 1 queries in total.
			List<String> res = getTemplate().query("select * from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?",
					WORKSPACE_ACL_USER_ROW_MAPPER,
					new Object[] { next.getID() } );
			next.setUsers(new HashSet<String>(res));
		}

		return result;
	}

    @Override
	public void insert(RSWorkspaceACL aACL) throws Exception {
    	// A null ACL is rejected before any row is written.
    	if (aACL == null)
    		throw new Exception("illegal null-workspace-acl");

    	// insert acl
		getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " " +
					"(id, created, updated, generation, edition, locks, workspace, user_groups, access_rules) " +
					"values(?,?,?,?,?,?,?,?,?)",
	                new Object[] {
					aACL.getID(),
	        		aACL.getCreated(),
	        		aACL.getUpdated(),
	        		aACL.getGeneration(),
	        		aACL.getEdition(),
	        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())),
	        		aACL.getWorkspace(),
	        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getUserGroups())),
	        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getAccessRules())) });

		// insert acl users
		if (aACL.getUsers() != null)
			for (String next : aACL.getUsers()) {
				// One link row per user in the set; a null or empty set leaves the ACL without
				// user rows.
				getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " (acl_id, acl_user) values(?,?)",
					new Object[] { aACL.getID(), next } );
		}
	}

    /**
     * Rewrites the ACL row, then replaces its user rows wholesale by deleting all rows of the id
     * and inserting the current set. Example: stored users {a, b} and a new set {b, c} give one
     * delete removing two rows and two inserts, leaving exactly b and c.
     */
    @Override
    public void update(RSWorkspaceACL aACL) throws Exception {
		if (aACL == null)
			throw new Exception("illegal null-workspace-acl");

		// update acl
		getTemplate().update("update " + getTableName(WORKSPACE_ACL_TABLE_NAME) + " set " +
						"created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, user_groups=?, access_rules=? " +
						"where id=?",
						new Object[] {
						aACL.getCreated(),
		        		aACL.getUpdated(),
		        		aACL.getGeneration(),
		        		aACL.getEdition(),
		        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getLocks())),
		        		aACL.getWorkspace(),
		        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getUserGroups())),
		        		new SqlParameterValue(Types.BLOB, toByteArray(aACL.getAccessRules())),
		                aACL.getID() } );

		// remove all acl users
		getTemplate().update("delete from " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " where acl_id=?",
				new Object[] { aACL.getID() } );

		// insert acl users
		if (aACL.getUsers() != null)
			for (String next : aACL.getUsers()) {
				// Same per-user insert as in insert; a null set leaves the ACL with no user rows
				// after the delete above.
				getTemplate().update("insert into " + getTableName(WORKSPACE_ACL_USER_TABLE_NAME) + " (acl_id, acl_user) values(?,?)",
					new Object[] { aACL.getID(), next } );
		}
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Locks the main ACL table only, the one made lockable in validateTableStructure.
		systemDAO.getExclusiveLock(getTableName(WORKSPACE_ACL_TABLE_NAME));
	}
}
