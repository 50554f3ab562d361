/*
 * Persists workspaces as single rows in one SQL Server table, with locks and properties stored as
 * VARBINARY via toByteArray. Lookups by id or name return one mapped workspace or null, while the
 * list queries return only id strings, leaving full loads to selectByID. selectByQuery assembles
 * an optional name filter and an optional TOP limit into one statement. getExclusiveLock lets
 * callers lock the whole table within their transaction.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceRowMapper;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * a dao for workspaces to use with microsoft sql server
 *
 */
public class MSSQLWorkspaceDAO extends AbstractJdbcDAO implements WorkspaceDAO {
	
	// constants...
	private static final WorkspaceRowMapper WORKSPACE_ROW_MAPPER    = new WorkspaceRowMapper();
	/**
	 * Used only with queries that select just the id column, so it yields workspace ids.
	 */
	private static final StringRowMapper    WORKSPACE_ID_ROW_MAPPER = new StringRowMapper();

	private static final String WORKSPACE_TABLE_NAME = "rs_workspace";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Checks the table's columns against name/type pairs after upper-casing schema and table
		// names.
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase(WORKSPACE_TABLE_NAME), 
				"ID",           "CHAR",
				"CREATED",      "DATETIME",
				"UPDATED",      "DATETIME",
				"GENERATION",   "BIGINT",
				"EDITION",      "BIGINT",
				"LOCKS",        "VARBINARY|IMAGE",
				"NAME",         "CHAR",
				"PROPERTIES",   "VARBINARY|IMAGE"
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String aID) throws Exception
	{
		// Only the workspace row is removed; an unknown id deletes nothing.
		getTemplate().update("delete from "+getTableName(WORKSPACE_TABLE_NAME)+" where id=?", aID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspace selectByID(String aID) throws Exception
	{
		List<RSWorkspace> workspaceResult = getTemplate().query("select * from "+getTableName(WORKSPACE_TABLE_NAME)+" where id=?", WORKSPACE_ROW_MAPPER, aID);

		// Duplicate ids are raised as an unchecked exception, and no match yields null.
		if (workspaceResult.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
		}
		else if (workspaceResult.isEmpty()==true) // return null!
		{
			return null;
		}

		return workspaceResult.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RSWorkspace selectByName(String aName) throws Exception
	{
		List<RSWorkspace> workspaceResult = getTemplate().query("select * from "+getTableName(WORKSPACE_TABLE_NAME)+" where name=?", WORKSPACE_ROW_MAPPER, aName);

		// Names are expected to be unique; two rows with the same name fail the lookup instead of
		// returning either.
		if (workspaceResult.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByName': "+aName);
		}
		else if (workspaceResult.isEmpty()==true) // return null!
		{
			return null;
		}

		return workspaceResult.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> selectByQuery(RSWorkspaceQuery aQuery) throws Exception
	{
		// A null query returns an empty, modifiable list without touching the database.
		if (aQuery==null) return new ArrayList<String>();

		// Starts empty, so its length later tells whether a name filter was added.
		StringBuffer buffer = new StringBuffer("");
		// Bind values, kept in the same order as the placeholders appended to the buffer.
		List<Object> params = new ArrayList<Object>();
		
		if (aQuery.getQuery()!=null)
		{
			buffer.append("where name like ? ");
			// The text is wrapped in % on both sides, so "dev" matches any name containing dev; %
			// or _ inside the text keep their LIKE meaning.
			params.add("%"+aQuery.getQuery()+"%");
		}
		
		List<String> result = null;
		
		// a limit of 0 means no limit
		if (buffer.length()>0 || aQuery.getLimit() != 0)
		{
			// Example: query "dev" with limit 5 gives "select TOP 5 id from <table> where name
			// like ?"; with limit 0 the TOP part is dropped and every match is returned.
			String statement = "select "+((aQuery.getLimit() == 0) ? "" : "TOP "+aQuery.getLimit())+" id from "+getTableName(WORKSPACE_TABLE_NAME)+" "+buffer.toString();

			result = getTemplate().query(statement, WORKSPACE_ID_ROW_MAPPER, params.toArray());
		}
		else
		{
			// With no filter and a limit of 0 no statement runs and the result is empty, not the
			// whole table; selectAll covers that case.
			result = new ArrayList<String>();
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> selectAll() throws Exception
	{
		// Returns every id, with no limit and no ordering.
		return getTemplate().query("select id from "+getTableName(WORKSPACE_TABLE_NAME), WORKSPACE_ID_ROW_MAPPER, new Object[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(RSWorkspace aWorkspace) throws Exception
	{
		if (aWorkspace==null)
		{
			// A null workspace is rejected with a checked exception before any SQL runs.
			throw new Exception("illegal null-workspace");
		}

		// Binary fields are typed as VARBINARY explicitly, while the other values are bound as
		// given.
		getTemplate().update("insert into "+getTableName(WORKSPACE_TABLE_NAME)+" (id, created, updated, generation, edition, locks, name, properties) values(?,?,?,?,?,?,?,?)", 
				aWorkspace.getID(),
				aWorkspace.getCreated(),
				aWorkspace.getUpdated(),
				aWorkspace.getGeneration(),
				aWorkspace.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aWorkspace.getLocks())),
				aWorkspace.getName(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aWorkspace.getProperties()))
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(RSWorkspace aWorkspace) throws Exception
	{
		if (aWorkspace==null)
		{
			throw new Exception("illegal null-workspace");
		}

		// Overwrites all columns but id, matched by id.
		getTemplate().update("update "+getTableName(WORKSPACE_TABLE_NAME)+" set created=?, updated=?, generation=?, edition=?, locks=?, name=?, properties=? where id=?", 
				aWorkspace.getCreated(),
				aWorkspace.getUpdated(),
				aWorkspace.getGeneration(),
				aWorkspace.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aWorkspace.getLocks())),
				aWorkspace.getName(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aWorkspace.getProperties())),
				aWorkspace.getID()
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getExclusiveLock() throws Exception
	{
		// Takes an exclusive lock on the whole workspace table, held until the surrounding
		// transaction ends; the rows read are discarded.
		getTemplate().queryForList("select * from "+getTableName(WORKSPACE_TABLE_NAME)+" with (xlock, tablockx)", new Object[0]);
	}
}
