/*
 * Stores production bundles in SQL Server, with the table left to subclasses so one set of
 * statements serves several tables. Writes bind every bundle field, turning enums into strings and
 * serialized collections into binary values. Reads either map whole rows with a shared row mapper
 * or return only ids through a string mapper. Phase filters append a generated IN condition. The
 * library revision lookup loads bundles and filters them in memory.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.dao.jdbc.ProductionBundleRowMapper;
import de.welreren.rs.workspace.service.production.ProductionBundleDAO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlParameterValue;

public abstract class MSSQLProductionBundleDAO extends AbstractJdbcDAO implements ProductionBundleDAO
{
	/**
	 * Both mappers are static, so one instance of each is shared by every DAO object and every
	 * subclass.
	 */
	private static final ProductionBundleRowMapper 		PRODUCTIONBUNDLE_ROW_MAPPER 		= new ProductionBundleRowMapper();
	private static final StringRowMapper				PRODUCTIONBUNDLE_ID_ROW_MAPPER		= new StringRowMapper();
	
	/**
	 * Every statement builds its table name from this value, so a subclass decides which table all
	 * queries and writes hit.
	 */
	protected abstract String getTable();

	@Override
	protected void validateTableStructure() throws Exception
	{
		String schema = toUpperCase(getSchema());
		String table = toUpperCase(getTable());

		// Schema and table are upper-cased first. The eighteen name/type pairs that follow cover
		// exactly the columns that insert and update write.
		validateTableStructure(
						schema,
						table,
						"ID", 					"CHAR",
						"CREATED", 				"DATETIME",
						"UPDATED", 				"DATETIME",
						"GENERATION", 			"BIGINT",
						"EDITION", 				"BIGINT",
						"LOCKS",				"VARBINARY|IMAGE",
						"SCHEMADESC", 			"CHAR",
						"SCHEMAREVISION", 		"CHAR",
						"TXFORMDESC", 			"CHAR",
						"TXFORMREVISION", 		"CHAR",
						"LIBRARYDESCS", 		"VARBINARY|IMAGE",
						"LIBRARYREVISIONS", 	"VARBINARY|IMAGE",
						"DATALOCATOR",			"CHAR",
						"STATUS",				"CHAR",
						"PHASE",				"CHAR",
						"SCHEDULED_PRODUCTION",	"DATETIME",
						"PROPERTIES",			"VARBINARY|IMAGE",
						"HISTORY",				"VARBINARY|IMAGE"
						);
	}

	@Override
	public void delete(String aID) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("delete from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where id=?");
		// The affected row count is ignored, so deleting an unknown id completes without error.
		getTemplate().update(sqlBuffer.toString(), new Object[]{aID});
	}

	@Override
	public RSProductionBundle selectByID(String aID) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select * from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where id=?");
		List<RSProductionBundle> items = getTemplate().query(
				sqlBuffer.toString(),
				PRODUCTIONBUNDLE_ROW_MAPPER,
				new Object[]{aID});

		// More than one row for an id raises an unchecked exception, whereas no row yields null.
		if (items.size() > 1)
		{
			throw new RuntimeException(new StringBuilder("multiple entries for request 'selectByID': ").append(aID).toString());
		}

		if (items.isEmpty())
		{
			return null;
		}

		return items.get(0);
	}

	@Override
	public void insert(RSProductionBundle aBundle) throws Exception
	{
		if (aBundle == null)
		{
			throw new Exception("illegal null-productionbundle");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("insert into ");
		sqlBuffer.append(getTableName(getTable()));
		// The eighteen column names and placeholders follow the same order as the values array
		// passed below.
		sqlBuffer.append(" (id, created, updated, generation, edition, locks, schemadesc, schemarevision, txformdesc, txformrevision, librarydescs, libraryrevisions, datalocator, status, phase, scheduled_production, properties, history) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// Status may be null and is then stored as SQL null. Phase is dereferenced directly, so a
		// bundle without a phase throws NullPointerException before the statement runs. The
		// scheduled date is typed as TIMESTAMP and serialized fields as VARBINARY, so null values
		// still bind with a known SQL type.
		getTemplate().update(
				sqlBuffer.toString(),
				new Object[]{
						aBundle.getID(),
						aBundle.getCreated(),
						aBundle.getUpdated(),
						aBundle.getGeneration(),
						aBundle.getEdition(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLocks())),
						aBundle.getSchema(),
						aBundle.getSchemaRevision(),
						aBundle.getTxform(),
						aBundle.getTxformRevision(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLibraries())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLibraryRevisions())),
						aBundle.getDataLocator(),
						aBundle.getStatus() != null ? aBundle.getStatus().toString() : null,
						aBundle.getPhase().toString(),
						new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getProperties())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getHistory()))
                });
	}

	@Override
	public void update(RSProductionBundle aBundle) throws Exception
	{
		if (aBundle == null)
		{
			throw new Exception("illegal null-productionbundle");
		}

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("update ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" set created=?, updated=?, generation=?, edition=?, locks=?, schemadesc=?, schemarevision=?, txformdesc=?, txformrevision=?, librarydescs=?, libraryrevisions=?, datalocator=?, status=?, phase=?, scheduled_production=?, properties=?, history=? where id=?");

		// The id is bound last to fill the where clause. The other seventeen values keep the order
		// of the set list, which is the insert column order without id.
		getTemplate().update(
				sqlBuffer.toString(),
				new Object[]{
						aBundle.getCreated(),
						aBundle.getUpdated(),
						aBundle.getGeneration(),
						aBundle.getEdition(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLocks())),
						aBundle.getSchema(),
						aBundle.getSchemaRevision(),
						aBundle.getTxform(),
						aBundle.getTxformRevision(),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLibraries())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getLibraryRevisions())),
						aBundle.getDataLocator(),
						aBundle.getStatus() != null ? aBundle.getStatus().toString() : null,
						aBundle.getPhase().toString(),
						new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getProperties())),
						new SqlParameterValue(Types.VARBINARY, toByteArray(aBundle.getHistory())),
						aBundle.getID()
				});
	}

	@Override
	public void getExclusiveLock() throws Exception
	{
		/*
		 * Takes an exclusive table lock via the xlock/tablockx table hints.
		 */

		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select * from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" with (xlock, tablockx)");
		// SQL Server holds a lock taken with these hints until the surrounding transaction ends,
		// so it only guards later statements that run in the same transaction. The selected rows
		// are read and discarded.
		getTemplate().queryForList(sqlBuffer.toString(), new Object[]{});
	}

	@Override
	public List<String> selectBySchema(String aSchema) throws Exception
	{
		// Passing all phases turns this into a lookup by schema alone, reusing the phase-filtered
		// query.
		return selectBySchemaAndPhases(aSchema, RSLifecyclePhase.ALL_PHASES);
	}

	@Override
	public List<String> selectBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();
		
		sqlBuffer.append("select id");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where schemadesc=? and ");
		// The phase condition comes from the helper and is appended after the schema condition, so
		// its placeholders follow the schema placeholder.
		sqlBuffer.append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases));

		// Parameters are flattened in placeholder order: the schema first, then the phases turned
		// into strings, since insert stores the phase as its toString text. Each matching row
		// yields only its id.
		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ID_ROW_MAPPER, 
				CoreUtil.toFlatObjectArray(true, aSchema, CoreUtil.toStringElements(aPhases)));
	}

	@Override
	public List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception
	{
		// With every phase allowed, the result is all bundle ids for that schema revision.
		return selectBySchemaRevisionAndPhases(aSchemaRevision, RSLifecyclePhase.ALL_PHASES);
	}

	@Override
	public List<String> selectBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select id");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where schemarevision=? and ");
		sqlBuffer.append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases));

		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ID_ROW_MAPPER, 
				CoreUtil.toFlatObjectArray(true, aSchemaRevision, CoreUtil.toStringElements(aPhases)));
	}

	@Override
	public List<String> selectByTXFormRevisionAndPhases(String aTXFormRevision, Set<RSLifecyclePhase> aPhases) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select id");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where txformrevision=? and ");
		sqlBuffer.append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases));
		
		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ID_ROW_MAPPER, 
				CoreUtil.toFlatObjectArray(true, aTXFormRevision, CoreUtil.toStringElements(aPhases)));
	}

	/**
	 * Loads full bundles rather than ids because selectByLibraryRevisionAndPhases, its only
	 * caller, needs each bundle's deserialized library revisions.
	 */
	private List<RSProductionBundle> selectByPhases(Set<RSLifecyclePhase> aPhases) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select * from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where ");
		sqlBuffer.append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases));
                
		// Only phase values are bound here, since the where clause holds nothing else.
		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ROW_MAPPER, 
				CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(aPhases)));
	}

	/**
	 * Library revisions are stored serialized, so the bundles of the given phases
	 * are loaded and filtered in memory.
	 */
	@Override
	public List<String> selectByLibraryRevisionAndPhases(String aLibraryRevision, Set<RSLifecyclePhase> aPhases) throws Exception
	{
		List<String> result = new ArrayList<String>();

		// Each returned bundle contributes its id at most once, in query order. The cost grows
		// with every bundle in the given phases, not with the number of matches.
		for (RSProductionBundle next : selectByPhases(aPhases))
		{
			if (next.getLibraryRevisions().contains(aLibraryRevision))
			{
				result.add(next.getID());
			}
		}

		return result;
	}

	@Override
	public List<String> selectBySchemaAndStatus(String aSchema, RSProductionBundleStatus aStatus) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select id");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where schemadesc=? and status=?");
		
		// Status is converted with toString without a null check, so a null status throws before
		// the query runs. The schema is bound first to match the where clause.
		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ID_ROW_MAPPER, 
				new Object[]{
						aSchema,
						aStatus.toString()
				});
	}

	@Override
	public List<String> selectByStatus(RSProductionBundleStatus aStatus) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();

		sqlBuffer.append("select id");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		sqlBuffer.append(" where status=?");
		
		// The status is bound as its string form, and a null status throws NullPointerException
		// here.
		return getTemplate().query(
				sqlBuffer.toString(), 
				PRODUCTIONBUNDLE_ID_ROW_MAPPER, 
				new Object[]{
						aStatus.toString()
				});
	}

	@Override
	public Map<String, Date> selectByScheduledToProduction(Date aDate) throws Exception
	{
		StringBuilder sqlBuffer = new StringBuilder();
		
		sqlBuffer.append("select id, scheduled_production");
		sqlBuffer.append(" from ");
		sqlBuffer.append(getTableName(getTable()));
		// The comparison is inclusive, so a bundle scheduled exactly at aDate is returned. Rows
		// with a null schedule never match, because SQL comparisons with NULL are not true.
		sqlBuffer.append(" where scheduled_production <=?");
		
		// A result set extractor is used instead of a row mapper so the rows can be collected
		// directly into a map from id to scheduled time.
		return getJdbcTemplate().query(
				sqlBuffer.toString(),
				new Object[]{aDate},
				new ResultSetExtractor<Map<String, Date>>(){
					@Override
					public Map<String, Date> extractData(ResultSet aResultSet) throws SQLException, DataAccessException
					{
						Map<String, Date>	map = new HashMap<String, Date>();
						
						while (aResultSet.next())
						{
							// The id is trimmed because a CHAR column pads values with trailing
							// spaces, and a repeated id would overwrite the earlier entry. The
							// Timestamp is stored as the value, which works because it is a Date
							// subtype.
							map.put(
									aResultSet.getString("id").trim(), 
									aResultSet.getTimestamp("scheduled_production"));
						}
						
						return map;
					}
				});
	}
}
