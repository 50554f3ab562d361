/*
 * Provides shared SQL Server storage for workspace object types that use one common column layout,
 * with each subclass supplying its table name and row mapper. Every operation builds its SQL from
 * getTable() and maps rows through getRowMapper(), so the two must agree on the type T. Objects
 * are found by id, by name within a workspace, or by workspace filtered on lifecycle phases. The
 * phase is stored as its string form, and locks and properties as VARBINARY.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;

import java.sql.Types;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;

public abstract class MSSQLWorkspaceObjectDAO<T extends RSWorkspaceObject> extends AbstractJdbcDAO implements WorkspaceObjectDAO<T> {

	/**
	 * the row mapper for the concrete workspace object type
	 */
	protected abstract WorkspaceObjectRowMapper<T> getRowMapper();

	/**
	 * the table name for the concrete workspace object type
	 */
	protected abstract String getTable();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateTableStructure() throws Exception
	{
		// Same column check as the other DAOs, plus workspace, name, phase and description, run
		// against the subclass's table.
		validateTableStructure(
				toUpperCase(getSchema()),
				toUpperCase(getTable()), 
				"ID",           "CHAR",
				"CREATED",      "DATETIME",
				"UPDATED",      "DATETIME",
				"GENERATION",   "BIGINT",
				"EDITION",      "BIGINT",
				"LOCKS",        "VARBINARY|IMAGE",
				"WORKSPACE",    "CHAR",
				"NAME",         "CHAR",
				"PHASE",        "CHAR",
				"DESCRIPTION",  "VARCHAR",
				"PROPERTIES",   "VARBINARY|IMAGE"
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String aID) throws Exception
	{
		// An unknown id deletes nothing.
		getTemplate().update("delete from "+getTableName(getTable())+" where id=?", aID);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T selectByID(String aID) throws Exception
	{
		List<T> result = getTemplate().query("select * from "+getTableName(getTable())+" where id=?", getRowMapper(), aID);

		// Duplicate ids are raised as an unchecked exception, and no match yields null.
		if (result.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
		}
		else if (result.isEmpty()==true) // return null!
		{
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T selectByNameAndWorkspace(String aName, String aWorkspace) throws Exception
	{
		// A name must be unique only within its workspace; the same name in two workspaces is
		// fine, but twice in one raises an exception.
		List<T> result = getTemplate().query("select * from "+getTableName(getTable())+" where name=? and workspace=?", getRowMapper(), aName, aWorkspace);

		if (result.size()>1) // must not have more than one entry!
		{
			throw new RuntimeException("multiple entries for request 'selectByNameAndWorkspace': "+aName+", "+aWorkspace);
		}
		else if (result.isEmpty()==true) // return null!
		{
			return null;
		}

		return result.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<T> selectByWorkspace(String aWorkspace) throws Exception
	{
		// Passes every phase, so all objects of the workspace are returned whatever their phase.
		return selectByWorkspaceAndPhases(aWorkspace, RSLifecyclePhase.ALL_PHASES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<T> selectByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws Exception 
	{
		// The phase condition is built by JDBCUtil from the template and the phase set; bind
		// values are flattened with the workspace first, then each phase's string form, to match
		// the placeholder order.
		return getTemplate().query("select * from "+getTableName(getTable())+" where workspace=? and "+JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases), getRowMapper(), CoreUtil.toFlatObjectArray(true, aWorkspace, CoreUtil.toStringElements(aPhases)));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(T aT) throws Exception 
	{
		if (aT == null)
		{
			// A null object is rejected with a checked exception before any SQL runs.
			throw new Exception("illegal null-workspace-object");
		}

		// The column list puts description before phase and the values follow that order; phase is
		// stored via toString(), so a null phase throws NullPointerException before the statement
		// runs.
		getTemplate().update("insert into "+getTableName(getTable())+" (id, created, updated, generation, edition, locks, workspace, name, description, phase, properties) values(?,?,?,?,?,?,?,?,?,?,?)", 
				aT.getID(),
				aT.getCreated(),
				aT.getUpdated(),
				aT.getGeneration(),
				aT.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aT.getLocks())),
				aT.getWorkspace(),
				aT.getName(),
				aT.getDescription(),
				aT.getPhase().toString(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aT.getProperties()))
		);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(T aT) throws Exception 
	{
		if (aT == null)
		{
			throw new Exception("illegal null-workspace-object");
		}

		// Overwrites all columns but id, matched by id, with the same phase handling as insert.
		getTemplate().update("update "+getTableName(getTable())+" set created=?, updated=?, generation=?, edition=?, locks=?, workspace=?, name=?, description=?, phase=?, properties=? where id=?", 
				aT.getCreated(),
				aT.getUpdated(),
				aT.getGeneration(),
				aT.getEdition(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aT.getLocks())),
				aT.getWorkspace(),
				aT.getName(),
				aT.getDescription(),
				aT.getPhase().toString(),
				new SqlParameterValue(Types.VARBINARY, toByteArray(aT.getProperties())),
				aT.getID()
		);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getExclusiveLock() throws Exception
	{
		// Takes an exclusive lock on the subclass's whole table, held until the surrounding
		// transaction ends; the rows read are discarded.
		getTemplate().queryForList("select * from "+getTableName(getTable())+" with (xlock, tablockx)", new Object[0]);
	}

}
