/*
 * Stores workspaces as rows of one MySQL table holding a name and serialized locks and properties.
 * Lookups by id or name return one full workspace or null, while selectByQuery and selectAll
 * return only ids that callers can resolve with selectByID. Inserts and updates write every
 * column, and the same table is made lockable in validateTableStructure and locked by
 * getExclusiveLock.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLWorkspaceDAO extends MySQLLockableDAO implements WorkspaceDAO {
	/**
	 * Maps a full row to a workspace for the single-row lookups.
	 */
	private static final WorkspaceRowMapper WORKSPACE_ROW_MAPPER = new WorkspaceRowMapper();
	/**
	 * Reads the id column of the id-only queries.
	 */
	private static final StringRowMapper WORKSPACE_ID_ROW_MAPPER = new StringRowMapper();

	private static final String WORKSPACE_TABLE_NAME = "rs_workspace";


	@Override
	protected void validateTableStructure() throws Exception {
		// Compared against the upper-cased schema and table name; locks and properties are BLOB
		// columns because writes serialize them with toByteArray and bind them as BLOB.
		validateTableStructure(toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_TABLE_NAME),
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "LONGBLOB",
				"NAME", "CHAR",
				"PROPERTIES", "LONGBLOB");
		// @REVIEW check table lockable or not
		systemDAO.ensureTableLockable(getTableName(WORKSPACE_TABLE_NAME));
	}

	/**
	 * Only the workspace row is deleted here; an unknown id deletes nothing.
	 */
	@Override
	public void delete(String aID) throws Exception {
		// delete workspace
		getTemplate().update("delete from " + getTableName(WORKSPACE_TABLE_NAME) + " where id=?",
				new Object[] { aID });
	}

	@Override
	public RSWorkspace selectByID(String aID) throws Exception {
		List<RSWorkspace> workspaceResult = getTemplate().query("select * from " + getTableName(WORKSPACE_TABLE_NAME) + " where id=?",
				WORKSPACE_ROW_MAPPER,
				new Object[] { aID } );

		// Ids are expected unique: several rows raise an error and none gives null.
		if (workspaceResult.size() > 1)
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		if (workspaceResult.isEmpty())
			return null;

		return workspaceResult.get(0);
	}

	@Override
	public RSWorkspace selectByName(String aName) throws Exception {
		List<RSWorkspace> workspaceResult = getTemplate().query("select * from " + getTableName(WORKSPACE_TABLE_NAME) + " where name=?",
				WORKSPACE_ROW_MAPPER,
				new Object[] { aName } );

		// Names are treated as unique too, so two workspaces with the same name make this lookup
		// throw rather than return either.
		if (workspaceResult.size() > 1)
			throw new RuntimeException("multiple entries for request 'selectByName': " + aName);
		if (workspaceResult.isEmpty())
			return null;

		return workspaceResult.get(0);
	}

	@Override
	public List<String> selectByQuery(RSWorkspaceQuery aQuery) throws Exception {
		List<String> result;

		// A null query yields an empty list without touching the database.
		if (aQuery == null)
			return new ArrayList<String>();

		// The suffix is built as the where clause followed by the limit, the order SQL requires,
		// with the matching bound values collected in params.
		StringBuffer buffer = new StringBuffer("");
		List<Object> params = new ArrayList<Object>();
		if (aQuery.getQuery() != null) {
			// the query text is bound as a parameter, never concatenated into the SQL
			buffer.append("where name like ? ");
			params.add("%" + aQuery.getQuery() + "%");
		}
		// A limit of zero adds no limit clause.
		if (aQuery.getLimit() != 0)
			buffer.append("LIMIT " + aQuery.getLimit());

		// Only a non-empty suffix runs a query, so a query with neither text nor limit returns an
		// empty list rather than all ids. Example: text "dev" and limit 5 give "select id from
		// <table> where name like ? LIMIT 5" bound with "%dev%"; limit 5 alone returns at most
		// five ids of any name.
		if (buffer.length() > 0)
			result = getTemplate().query("select id from " + getTableName(WORKSPACE_TABLE_NAME) + " " + buffer.toString(),
					WORKSPACE_ID_ROW_MAPPER,
					params.toArray());
		else
			result = new ArrayList<String>();
		return result;
	}

	@Override
	public List<String> selectAll() throws Exception {
		// Returns the id of every workspace, or an empty list if the table has none.
		List<String> result = getTemplate().query("select id from " + getTableName(WORKSPACE_TABLE_NAME),
				WORKSPACE_ID_ROW_MAPPER,
				new Object[] { });
		return result;
	}

    @Override
	public void insert(RSWorkspace aWorkspace) throws Exception {
    	if (aWorkspace == null)
    		throw new Exception("illegal null-workspace");

		// Values follow the column list order, with locks and properties serialized and bound as
		// BLOB.
		getTemplate().update("insert into " + getTableName(WORKSPACE_TABLE_NAME) + " " +
					"(id, created, updated, generation, edition, locks, name, properties) values(?,?,?,?,?,?,?,?)",
	                new Object[] {
					aWorkspace.getID(),
	        		aWorkspace.getCreated(),
	        		aWorkspace.getUpdated(),
	        		aWorkspace.getGeneration(),
	        		aWorkspace.getEdition(),
	        		new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getLocks())),
	        		aWorkspace.getName(),
	        		new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getProperties())) });
	}

    @Override
    public void update(RSWorkspace aWorkspace) throws Exception {
		if (aWorkspace == null)
			throw new Exception("illegal null-workspace");

		// Overwrites all columns of the row with the given id, bound last for the where clause; an
		// id with no row updates nothing and raises no error here.
		getTemplate().update("update " + getTableName(WORKSPACE_TABLE_NAME) + " set " +
						"created=?, updated=?, generation=?, edition=?, locks=?, name=?, properties=? where id=?",
						new Object[] {
						aWorkspace.getCreated(),
		        		aWorkspace.getUpdated(),
		        		aWorkspace.getGeneration(),
		        		aWorkspace.getEdition(),
		        		new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getLocks())),
		        		aWorkspace.getName(),
		        		new SqlParameterValue(Types.BLOB, toByteArray(aWorkspace.getProperties())),
		                aWorkspace.getID() } );
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Locks the workspace table, the one passed to ensureTableLockable in
		// validateTableStructure.
		systemDAO.getExclusiveLock(getTableName(WORKSPACE_TABLE_NAME));
	}
}
