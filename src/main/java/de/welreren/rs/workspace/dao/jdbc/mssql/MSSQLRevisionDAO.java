/*
 * Provides the shared SQL Server persistence for revisions and leaves the table name and row
 * mapper to subclasses, which fix the content type T. Every statement targets getTable() through
 * getTableName and reads rows with getRevisionRowMapper(), so each revision kind reuses the same
 * queries, writes and structure check. Lookups by id, or by version plus descriptor, return one
 * revision, null, or throw on duplicates. Descriptor queries can be narrowed to a set of lifecycle
 * phases, and status queries return ids only.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.util.CoreUtil;
import de.welreren.rs.core.util.JDBCUtil;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.dao.RevisionDAO;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;

import java.sql.Types;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * Common abstract class for accessing revisions via 'plain' JDBC.
 * 
 * @param <T>
 *            the type of revision-content
 * 
 */
public abstract class MSSQLRevisionDAO<T extends RSRevisionContent> extends AbstractJdbcDAO implements RevisionDAO<T>
{
    /**
     * Row-mapper for reading revision-ID's.
     */
    protected final StringRowMapper revisionIDRowMapper = new StringRowMapper();

    /**
     * @return the table for the underlying revision.
     */
    protected abstract String getTable();

    /**
     * @return the row-mapper for the actual revision-type (default: {@link RevisionRowMapper}).
     */
    protected RevisionRowMapper<T> getRevisionRowMapper()
    {
        // A new mapper is built on each call. Subclasses override this to read their own content
        // type.
        return new RevisionRowMapper<T>();
    }

    @Override
    protected void validateTableStructure() throws Exception
    {
        // All revision tables must have these thirteen columns, since the insert and update below
        // name them directly.
        validateTableStructure(toUpperCase(getSchema()), toUpperCase(getTable()),
                "ID", "CHAR",
                "CREATED", "DATETIME",
                "UPDATED", "DATETIME",
                "GENERATION", "BIGINT",
                "EDITION", "BIGINT",
                "LOCKS", "VARBINARY|IMAGE",
                "DESCRIPTOR", "CHAR",
                "VERSION", "CHAR",
                "DESCRIPTION", "VARCHAR",
                "STATUS", "CHAR",
                "PHASE", "CHAR",
                "PROPERTIES", "VARBINARY|IMAGE",
                "CONTENT", "VARBINARY|IMAGE");
    }

    @Override
    public void delete(String aID) throws Exception
    {
        // Deleting an unknown id is silent, because the affected-row count is not checked.
        getTemplate().update("delete from " + getTableName(getTable()) + " where id=?", aID);
    }

    @Override
    public RSRevision<T> selectByID(String aID) throws Exception
    {
        List<RSRevision<T>> result = getTemplate().query("select * from " + getTableName(getTable()) + " where id=?", getRevisionRowMapper(), aID);
        // More than one row for an id raises a RuntimeException; no row yields null.
        if (result.size() > 1)
            throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
        if (result.isEmpty())
            return null;
        return result.get(0);
    }

    @Override
    public List<RSRevision<T>> selectByDescriptor(String aDescriptor) throws Exception
    {
        // Passes RSLifecyclePhase.ALL_PHASES, so the phase filter admits every phase.
        return selectByDescriptorAndPhases(aDescriptor, RSLifecyclePhase.ALL_PHASES);
    }

    @Override
    public List<RSRevision<T>> selectByDescriptorAndPhases(String aDescriptor, Set<RSLifecyclePhase> aPhases) throws Exception
    {
        // JDBCUtil generates the phase condition from the set and it is appended after the
        // descriptor condition. The flattened arguments put the descriptor first and then each
        // phase as a string, so their order must follow the placeholders in the SQL.
        return getTemplate().query("select * from " + getTableName(getTable()) + " where descriptor=? and " +
                JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases),
                getRevisionRowMapper(),
                CoreUtil.toFlatObjectArray(true, aDescriptor, CoreUtil.toStringElements(aPhases)));
    }

    @Override
    public List<String> selectByStatus(RSRevisionStatus aStatus) throws Exception
    {
        // A null status is bound as SQL NULL, and status=NULL matches no row under standard null
        // comparison, so null gives an empty list rather than an error.
        return getTemplate().query("select id from " + getTableName(getTable()) + " where status=?", revisionIDRowMapper, aStatus == null ? null : aStatus.toString());
    }

    @Override
    public RSRevision<T> selectByVersionAndDescriptor(String aVersion, String aDescriptor) throws Exception
    {
        // Version and descriptor together must pick one revision; duplicates throw and no match
        // gives null.
        List<RSRevision<T>> result = getTemplate().query("select * from " + getTableName(getTable()) + " where version=? and descriptor=?", getRevisionRowMapper(), aVersion, aDescriptor);
        if (result.size() > 1)
            throw new RuntimeException("multiple entries for request 'selectByVersionAndDescriptor': " + aVersion + ", " + aDescriptor);
        if (result.isEmpty())
            return null;
        return result.get(0);
    }

    @Override
    public void insert(RSRevision<T> aRevision) throws Exception
    {
        // Null is rejected with an RSException. Status and phase are written via toString, so both
        // must be set.
        if (aRevision == null)
            throw new RSException("illegal null-revision");
        // Thirteen columns and thirteen placeholders in the same order. Locks, properties and
        // content pass through toByteArray and are bound as VARBINARY.
        getTemplate().update("insert into " + getTableName(getTable()) + " (id, created, updated, generation, edition, locks, descriptor, version, description, status, phase, properties, content) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                aRevision.getID(),
                aRevision.getCreated(),
                aRevision.getUpdated(),
                aRevision.getGeneration(),
                aRevision.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getLocks())),
                aRevision.getDescriptor(),
                aRevision.getVersion(),
                aRevision.getDescription(),
                aRevision.getStatus().toString(),
                aRevision.getPhase().toString(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getProperties())),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getContent())));
    }

    @Override
    public void update(RSRevision<T> aRevision) throws Exception
    {
        if (aRevision == null)
            throw new RSException("illegal null-revision");

        // Overwrites every column except id, which is bound last for the where clause; a missing
        // id updates no row.
        getTemplate().update("update " + getTableName(getTable()) + " set created=?, updated=?, generation=?, edition=?, locks=?, descriptor=?, version=?, description=?, status=?, phase=?, properties=?, content=? where id=?",
                aRevision.getCreated(),
                aRevision.getUpdated(),
                aRevision.getGeneration(),
                aRevision.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getLocks())),
                aRevision.getDescriptor(),
                aRevision.getVersion(),
                aRevision.getDescription(),
                aRevision.getStatus().toString(),
                aRevision.getPhase().toString(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getProperties())),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aRevision.getContent())),
                aRevision.getID());
    }

    @Override
    public void getExclusiveLock() throws Exception
    {
        // The xlock and tablockx hints take an exclusive table lock and the rows read are
        // discarded. The lock serializes other work only while the caller's transaction stays
        // open.
        getTemplate().queryForList("select * from " + getTableName(getTable()) + " with (xlock, tablockx)");
    }

}
