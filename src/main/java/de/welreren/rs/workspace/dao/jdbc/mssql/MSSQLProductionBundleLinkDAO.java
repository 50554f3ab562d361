/*
 * Stores production-bundle links in one SQL Server table through the inherited JDBC template and
 * maps each row to an RSProductionBundleLink. Lookups by id or name return one object, null when
 * nothing matches, and throw when the key occurs more than once. The schema, bundle and full-table
 * queries return only id strings. Inserts and updates write the same eleven columns, with locks
 * and properties sent as binary, and getExclusiveLock lets callers serialize work on the table
 * inside their own transaction.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.dao.jdbc.ProductionBundleLinkRowMapper;
import de.welreren.rs.workspace.service.link.ProductionBundleLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * MSSQL-specific implementation of the {@link ProductionBundleLinkDAO}.
 * 
 */
public class MSSQLProductionBundleLinkDAO extends AbstractJdbcDAO implements ProductionBundleLinkDAO
{
    /**
     * One static instance is reused by every full-row query in this class.
     */
    private static final ProductionBundleLinkRowMapper PRODUCTIONBUNDLE_LINK_ROW_MAPPER  = new ProductionBundleLinkRowMapper();

    /**
     * Maps the single id column read by the list queries to strings.
     */
    private static final StringRowMapper               ID_ROW_MAPPER                    = new StringRowMapper();

    /**
     * Unqualified table name; statements resolve it through getTableName, and the structure check
     * upper-cases it.
     */
    private static final String                        PRODUCTIONBUNDLE_LINK_TABLE_NAME = "rs_productionbundle_link";

    @Override
    protected void validateTableStructure() throws Exception
    {
        // Each column name is followed by its expected type, and the binary columns name two types
        // joined by a bar. These names must stay in step with the column lists of insert and
        // update below.
        validateTableStructure(toUpperCase(getSchema()), toUpperCase(PRODUCTIONBUNDLE_LINK_TABLE_NAME),
                "ID", "CHAR",
                "CREATED", "DATETIME",
                "UPDATED", "DATETIME",
                "GENERATION", "BIGINT",
                "EDITION", "BIGINT",
                "LOCKS", "VARBINARY|IMAGE",
                "NAME", "CHAR",
                "SCHEMADESC", "CHAR",
                "BUNDLE", "CHAR",
                "DESCRIPTION", "VARCHAR",
                "PROPERTIES", "VARBINARY|IMAGE");
    }

    @Override
    public void delete(String aID) throws Exception
    {
        // An id that does not exist deletes nothing and raises no error, since the affected-row
        // count is ignored.
        getTemplate().update("delete from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " where id=?", aID);
    }

    @Override
    public RSProductionBundleLink selectByID(String aID) throws Exception
    {
        List<RSProductionBundleLink> result = getTemplate().query("select * from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " where id=?", PRODUCTIONBUNDLE_LINK_ROW_MAPPER, aID);
        // Two or more rows for one id are reported as an error instead of one being picked; no row
        // gives null.
        if (result.size() > 1)
            throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
        if (result.isEmpty())
            return null;
        return result.get(0);
    }

    @Override
    public RSProductionBundleLink selectByName(String aName) throws Exception
    {
        // Names are treated as unique like ids: no match gives null, and two or more matches throw
        // a RuntimeException naming the request.
        List<RSProductionBundleLink> result = getTemplate().query("select * from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " where name=?", PRODUCTIONBUNDLE_LINK_ROW_MAPPER,
                aName);
        if (result.size() > 1)
            throw new RuntimeException("multiple entries for request 'selectByName': " + aName);
        if (result.isEmpty())
            return null;
        return result.get(0);
    }

    @Override
    public List<String> selectBySchema(String aSchema) throws Exception
    {
        // Filters on the schemadesc column, which insert fills from getSchema; returns only
        // matching ids, possibly an empty list.
        return getTemplate().query("select id from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " where schemadesc=?", ID_ROW_MAPPER, aSchema);
    }

    @Override
    public List<String> selectByBundle(String aBundle) throws Exception
    {
        return getTemplate().query("select id from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " where bundle=?", ID_ROW_MAPPER, aBundle);
    }

    @Override
    public List<String> selectAll() throws Exception
    {
        return getTemplate().query("select id from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME), ID_ROW_MAPPER);
    }

    @Override
    public void insert(RSProductionBundleLink aLink) throws Exception
    {
        // Rejects null with a checked Exception before any SQL is built.
        if (aLink == null)
            throw new Exception("illegal null-productionbundle-link");
        // Eleven columns and eleven arguments in the same order. Locks and properties go through
        // toByteArray and are tagged VARBINARY so Spring binds them as binary, a null value
        // included.
        getTemplate().update("insert into " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " (id, created, updated, generation, edition, locks, name, schemadesc, bundle, description, properties) values(?,?,?,?,?,?,?,?,?,?,?)",
                aLink.getID(),
                aLink.getCreated(),
                aLink.getUpdated(),
                aLink.getGeneration(),
                aLink.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getLocks())),
                aLink.getName(),
                aLink.getSchema(),
                aLink.getBundle(),
                aLink.getDescription(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getProperties())));
    }

    @Override
    public void update(RSProductionBundleLink aLink) throws Exception
    {
        // The id is bound last to match the trailing where clause; an unknown id updates no row
        // and raises nothing.
        if (aLink == null)
            throw new Exception("illegal null-productionbundle-link");
        getTemplate().update("update " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " set created=?, updated=?, generation=?, edition=?, locks=?, name=?, schemadesc=?," +
                "bundle=?, description=?, properties=? where id=?",
                aLink.getCreated(),
                aLink.getUpdated(),
                aLink.getGeneration(),
                aLink.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getLocks())),
                aLink.getName(),
                aLink.getSchema(),
                aLink.getBundle(),
                aLink.getDescription(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getProperties())),
                aLink.getID());
    }

    @Override
    public void getExclusiveLock() throws Exception
    {
        // Reads the whole table with the xlock and tablockx hints, which take an exclusive table
        // lock, and discards the rows. The lock lasts until the surrounding transaction ends, so
        // without one it is released when the statement finishes.
        getTemplate().queryForList("select * from " + getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME) + " with (xlock, tablockx)");
    }

}
