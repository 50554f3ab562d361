/*
 * Keeps schema-revision previews in one SQL Server table through the inherited JDBC template. Each
 * row holds a schema revision reference, an rsjob value, preview data and a status. A lookup by id
 * returns one mapped RSSchemaRevisionPreview or null, while the schema-revision and status queries
 * return only ids. Inserts and updates write the same eleven columns with locks and properties as
 * binary, and getExclusiveLock gives table-wide serialization inside a caller's transaction.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.dao.jdbc.SchemaRevisionPreviewRowMapper;
import de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * MSSQL-specific implementation of the {@link SchemaRevisionPreviewDAO}.
 * 
 */
public class MSSQLSchemaRevisionPreviewDAO extends AbstractJdbcDAO implements SchemaRevisionPreviewDAO
{
    /**
     * One static mapper instance serves every full-row query.
     */
    private static final SchemaRevisionPreviewRowMapper SCHEMA_REVISION_PREVIEW_ROW_MAPPER  = new SchemaRevisionPreviewRowMapper();

    /**
     * Maps the id column of the list queries to strings.
     */
    private static final StringRowMapper                ID_ROW_MAPPER                    = new StringRowMapper();

    /**
     * Unqualified table name, resolved through getTableName for statements and upper-cased for the
     * structure check.
     */
    private static final String                         SCHEMA_REVISION_PREVIEW_TABLE_NAME = "rs_schemarevision_preview";

    @Override
    protected void validateTableStructure() throws Exception
    {
        // Column names paired with expected types; they must agree with the column lists of insert
        // and update.
        validateTableStructure(toUpperCase(getSchema()), toUpperCase(SCHEMA_REVISION_PREVIEW_TABLE_NAME),
                "ID", "CHAR",
                "CREATED", "DATETIME",
                "UPDATED", "DATETIME",
                "GENERATION", "BIGINT",
                "EDITION", "BIGINT",
                "LOCKS", "VARBINARY|IMAGE",
                "SCHEMAREVISION", "CHAR",
                "RSJOB", "CHAR",
                "PREVIEWDATA", "CHAR",
                "STATUS", "CHAR",
                "PROPERTIES", "VARBINARY|IMAGE");
    }

    @Override
    public void delete(String aID) throws Exception
    {
        // An unknown id deletes nothing and is not reported.
        getTemplate().update("delete from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?", aID);
    }

    @Override
    public RSSchemaRevisionPreview selectByID(String aID) throws Exception
    {
        List<RSSchemaRevisionPreview> result = getTemplate().query("select * from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?", SCHEMA_REVISION_PREVIEW_ROW_MAPPER,
                aID);
        // Duplicate ids raise a RuntimeException; no match gives null.
        if (result.size() > 1)
            throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
        if (result.isEmpty())
            return null;
        return result.get(0);
    }

    @Override
    public List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception
    {
        // Returns the ids of all previews for the given schema revision, or an empty list if there
        // are none.
        return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where schemarevision=?",
                ID_ROW_MAPPER,
                aSchemaRevision);
    }

    @Override
    public List<String> selectByStatus(RSSchemaRevisionPreviewStatus aStatus) throws Exception
    {
        // A null status is refused here with a checked Exception, while the revision DAO's
        // selectByStatus runs a query that matches nothing.
        if (aStatus == null)
            throw new Exception("illegal null-status");
        return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where status=?",
                ID_ROW_MAPPER,
                aStatus.toString());
    }

    @Override
    public List<String> selectByStates(List<RSSchemaRevisionPreviewStatus> aStates) throws Exception
    {
        // JDBCUtil generates the status condition from the list, and the argument array is built
        // from the string forms of that same list. Both therefore follow the list's order.
        return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where " + JDBCUtil.compileCollectionTemplateToPlaceholders("status in ({{}})", "false", aStates),
                ID_ROW_MAPPER,
                CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(aStates)));
    }

    @Override
    public void insert(RSSchemaRevisionPreview aPreview) throws Exception
    {
        // Null previews are rejected before any SQL is built. The status is written via toString,
        // so it must be set.
        if (aPreview == null)
            throw new Exception("illegal null-preview");
        // Eleven columns and eleven placeholders in the same order. Locks and properties pass
        // through toByteArray and are bound as VARBINARY.
        getTemplate().update("insert into " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " (id, created, updated, generation, edition, locks, schemarevision, rsjob, previewdata, status, properties) values(?,?,?,?,?,?,?,?,?,?,?)",
                aPreview.getID(),
                aPreview.getCreated(),
                aPreview.getUpdated(),
                aPreview.getGeneration(),
                aPreview.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aPreview.getLocks())),
                aPreview.getSchemaRevision(),
                aPreview.getRsJob(),
                aPreview.getPreviewData(),
                aPreview.getStatus().toString(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aPreview.getProperties())));
    }

    @Override
    public void update(RSSchemaRevisionPreview aPreview) throws Exception
    {
        if (aPreview == null)
            throw new Exception("illegal null-preview");
        // The id is bound last for the where clause; a missing id changes no row and raises
        // nothing.
        getTemplate().update("update " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, schemarevision=?, " +
                "rsjob=?, previewdata=?, status=?, properties=? where id=?",
                aPreview.getCreated(),
                aPreview.getUpdated(),
                aPreview.getGeneration(),
                aPreview.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aPreview.getLocks())),
                aPreview.getSchemaRevision(),
                aPreview.getRsJob(),
                aPreview.getPreviewData(),
                aPreview.getStatus().toString(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aPreview.getProperties())),
                aPreview.getID());
    }

    @Override
    public void getExclusiveLock() throws Exception
    {
        // Takes an exclusive table lock through the xlock and tablockx hints and discards the rows
        // read. The lock holds only until the caller's transaction ends.
        getTemplate().queryForList("select * from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " with (xlock, tablockx)");
    }

}
