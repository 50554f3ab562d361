/*
 * Stores schema revision previews as rows of one MySQL table, one row per preview id, holding the
 * schema revision it belongs to, a job reference, preview data, a status string and serialized
 * locks and properties. Reads return either one full preview through the row mapper or id lists
 * filtered by schema revision or status, which callers can resolve with selectByID. Writes map
 * every field to a column in a fixed order. The same table is checked and made lockable in
 * validateTableStructure and locked by getExclusiveLock.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.dao.jdbc.SchemaRevisionPreviewRowMapper;
import de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MySQLSchemaRevisionPreviewDAO extends MySQLLockableDAO implements SchemaRevisionPreviewDAO {
	/** table name */
	private static final String SCHEMA_REVISION_PREVIEW_TABLE_NAME = "rs_schemarevision_preview";

	/**
	 * Shared by all instances; turns a full row into a preview object for selectByID.
	 */
	private static final SchemaRevisionPreviewRowMapper SCHEMA_REVISION_PREVIEW_ROW_MAPPER = new SchemaRevisionPreviewRowMapper();
	/**
	 * Reads the id column of the id-only queries below.
	 */
	private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();

	@Override
	protected void validateTableStructure() throws Exception {
		// Compares the upper-cased schema and table against these name and type pairs, which cover
		// the lock columns (generation, edition, locks) as well as the preview columns that insert
		// and update write.
		validateTableStructure(toUpperCase(getSchema()),
				toUpperCase(SCHEMA_REVISION_PREVIEW_TABLE_NAME),
				"ID", "CHAR",
				"CREATED", "TIMESTAMP",
				"UPDATED", "TIMESTAMP",
				"GENERATION", "BIGINT",
				"EDITION", "BIGINT",
				"LOCKS", "LONGBLOB",
				"SCHEMAREVISION", "CHAR",
				"RSJOB", "CHAR",
				"PREVIEWDATA", "CHAR",
				"STATUS", "CHAR",
				"PROPERTIES", "LONGBLOB");
		// Only reached once the column check above has returned, and uses the same qualified table
		// name that getExclusiveLock locks.
		systemDAO.ensureTableLockable(getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME));
	}

	@Override
	public void delete(String aID) throws Exception {
		getTemplate().update("delete from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?",
				new Object[] { aID });
	}

    @Override
    public RSSchemaRevisionPreview selectByID(String aID) throws Exception {
    	List<RSSchemaRevisionPreview> result = getTemplate().query("select * from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?",
    			SCHEMA_REVISION_PREVIEW_ROW_MAPPER,
				new Object[] { aID } );
		// The id is treated as unique: more than one row is an error, while no row yields null
		// rather than an exception.
		if (result.size() > 1)
			throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
		if (result.isEmpty())
			return null;
		else
			return result.get(0);
    }

    @Override
    public List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception {
    	// Returns only ids, possibly an empty list; full previews are loaded one by one through
    	// selectByID.
    	List<String> result = getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where schemarevision=?",
    			ID_ROW_MAPPER,
				new Object[] { aSchemaRevision } );
		return result;
    }

    @Override
    public List<String> selectByStatus(RSSchemaRevisionPreviewStatus aStatus) throws Exception {
    	// Rejected up front because the status is bound through toString, which would fail on
    	// null.
    	if (aStatus == null)
    		throw new Exception("illegal null-status");

    	List<String> result = getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where status=?",
    			ID_ROW_MAPPER,
				new Object[] { aStatus.toString() } );
		return result;
    }

    @Override
    public List<String> selectByStates(List<RSSchemaRevisionPreviewStatus> aStates) throws Exception {
    	// The in-clause is generated by JDBCUtil from the template and the given states, and the
    	// bound values are the states' string forms flattened into one array, matching the strings
    	// that insert and update store in the status column.
    	List<String> result = getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where " +
    			JDBCUtil.compileCollectionTemplateToPlaceholders("status in ({{}})", "false", aStates),
    			ID_ROW_MAPPER,
    			CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(aStates)) );
		return result;
    }

    @Override
	public void insert(RSSchemaRevisionPreview aPreview) throws Exception {
    	if (aPreview == null)
    		throw new Exception("illegal null-preview");

		// Values are bound in the order of the column list; locks and properties are serialized
		// with toByteArray and bound as BLOB, and getStatus must be non-null since toString is
		// called on it.
		getTemplate().update("insert into " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " " +
				"(id, created, updated, generation, edition, locks, schemarevision, rsjob, previewdata, status, properties) " +
				"values(?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] {
				aPreview.getID(),
        		aPreview.getCreated(),
        		aPreview.getUpdated(),
        		aPreview.getGeneration(),
        		aPreview.getEdition(),
        		new SqlParameterValue(Types.BLOB, toByteArray(aPreview.getLocks())),
        		aPreview.getSchemaRevision(),
        		aPreview.getRsJob(),
        		aPreview.getPreviewData(),
				aPreview.getStatus().toString(),
        		new SqlParameterValue(Types.BLOB, toByteArray(aPreview.getProperties())) } );
	}

    @Override
    public void update(RSSchemaRevisionPreview aPreview) throws Exception {
		if (aPreview == null)
			throw new Exception("illegal null-preview");

		// Overwrites every column of the row with the given id, which is bound last for the where
		// clause; an id with no row changes nothing and raises no error here.
		getTemplate().update("update " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " set " +
				"created=?, updated=?, generation=?, edition=?, locks=?, schemarevision=?, rsjob=?, previewdata=?, status=?, properties=? " +
				"where id=?",
				new Object[] {
				aPreview.getCreated(),
        		aPreview.getUpdated(),
        		aPreview.getGeneration(),
        		aPreview.getEdition(),
        		new SqlParameterValue(Types.BLOB, toByteArray(aPreview.getLocks())),
        		aPreview.getSchemaRevision(),
        		aPreview.getRsJob(),
        		aPreview.getPreviewData(),
				aPreview.getStatus().toString(),
        		new SqlParameterValue(Types.BLOB, toByteArray(aPreview.getProperties())),
                aPreview.getID() } );
	}

	@Override
	public void getExclusiveLock() throws Exception {
		// Delegates to the system DAO with the same qualified table name that
		// validateTableStructure made lockable.
		systemDAO.getExclusiveLock(getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME));
	}
}
