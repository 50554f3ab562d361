/*
 * Stores production bundles as rows of one Derby table through a Spring JDBC template, with the
 * table itself chosen by a subclass through getTable. Writes flatten each bundle into scalar
 * columns plus typed BLOB parameters for locks, libraries, library revisions, properties and
 * history. Reads rebuild bundles through a shared row mapper. Lookups by schema, schema revision
 * or transform revision return only IDs, narrowed to a set of lifecycle phases, while the
 * library-revision lookup loads whole bundles and filters them in memory. The table lock taken by
 * getExclusiveLock lasts until the surrounding transaction ends, so it only orders work done
 * inside that transaction.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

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

public abstract class DerbyProductionBundleDAO extends AbstractJdbcDAO implements ProductionBundleDAO {

    /**
     * One mapper instance, shared by every query of every instance of this class that reads whole
     * bundle rows.
     */
    private static final ProductionBundleRowMapper PRODUCTIONBUNDLE_ROW_MAPPER = new ProductionBundleRowMapper();
    /**
     * Maps one string column; used by the lookups that select only the id column.
     */
    private static final StringRowMapper PRODUCTIONBUNDLE_ID_ROW_MAPPER = new StringRowMapper();

    /**
     * Backing table name; every statement below passes it through getTableName, so the subclass
     * decides which table all of this code reads and writes.
     */
    abstract protected String getTable();

    @Override
    protected void validateTableStructure() throws Exception {

        // Schema and table names are upper-cased because Derby stores unquoted identifiers in
        // upper case; the remaining arguments pair each expected column name with its type name.
        validateTableStructure(
            toUpperCase(getSchema()),
            toUpperCase(getTable()),
            "ID", "CHAR",
            "CREATED", "TIMESTAMP",
            "UPDATED", "TIMESTAMP",
            "GENERATION", "BIGINT",
            "EDITION", "BIGINT",
            "LOCKS", "BLOB",
            "SCHEMADESC", "CHAR",
            "SCHEMAREVISION", "CHAR",
            "TXFORMDESC", "CHAR",
            "TXFORMREVISION", "CHAR",
            "LIBRARYDESCS", "BLOB",
            "LIBRARYREVISIONS", "BLOB",
            "DATALOCATOR", "CHAR",
            "STATUS", "CHAR",
            "PHASE", "CHAR",
            "SCHEDULED_PRODUCTION", "TIMESTAMP",
            "PROPERTIES", "BLOB",
            "HISTORY", "BLOB"
        );
    }

    @Override
    public void delete(String aID) throws Exception {
        // Deleting an id that has no row changes nothing and raises no error.
        getTemplate().update("delete from "+getTableName(getTable())+" where id=?", new Object[] { aID });
    }

    @Override
    public RSProductionBundle selectByID(String aID) throws Exception {
        List<RSProductionBundle> items = getTemplate().query(
            "select * from "
            +getTableName(getTable())
            +" where id=?",
            PRODUCTIONBUNDLE_ROW_MAPPER,
            new Object[] { aID }
        );
        // IDs are expected to be unique: two or more rows is an error, and no row yields null
        // rather than an exception.
        if (items.size()>1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        } else if (items.isEmpty()) {
            return null;
        } else {
            return items.get(0);
        }
    }

    @Override
    public void insert(RSProductionBundle aBundle) throws Exception {
        // Rejects null up front so none of the getters below is called on a null bundle.
        if (aBundle==null) {
            throw new Exception("illegal null-productionbundle");
        }
        // The column list and the parameter array must stay in the same order, eighteen of each.
        // BLOB values are wrapped in SqlParameterValue so that even a null is bound with a known
        // SQL type. Status may be null and is then stored as SQL NULL, but phase is dereferenced
        // directly and must be set.
        getTemplate().update(
            "insert into "
                +getTableName(getTable())
                +" (id, "
                + "created, "
                + "updated, "
                + "generation, "
                + "edition, "
                + "locks, "
                + "schemadesc, "
                + "schemarevision, "
                + "txformdesc, "
                + "txformrevision, "
                + "librarydescs, "
                + "libraryrevisions, "
                + "datalocator, "
                + "status, "
                + "phase, "
                + "scheduled_production, "
                + "properties, "
                + "history) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            new Object[] {
                aBundle.getID(),
                aBundle.getCreated(),
                aBundle.getUpdated(),
                aBundle.getGeneration(),
                aBundle.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLocks())),
                aBundle.getSchema(),
                aBundle.getSchemaRevision(),
                aBundle.getTxform(),
                aBundle.getTxformRevision(),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLibraries())),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLibraryRevisions())),
                aBundle.getDataLocator(),
                aBundle.getStatus()!=null ? aBundle.getStatus().toString() : null,
                aBundle.getPhase().toString(),
                new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getProperties())),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getHistory()))
            });
    }

    @Override
    public void update(RSProductionBundle aBundle) throws Exception {
        if (aBundle==null) {
            throw new Exception("illegal null-productionbundle");
        }
        // Overwrites every column except id with the bundle's current values; the id is bound last
        // because it fills the placeholder of the where clause. A bundle with no stored row
        // changes nothing and raises no error.
        getTemplate().update(
                "update "
                +getTableName(getTable())
                +" set created=?, "
                + "updated=?, "
                + "generation=?, "
                + "edition=?, "
                + "locks=?, "
                + "schemadesc=?, "
                + "schemarevision=?, "
                + "txformdesc=?, "
                + "txformrevision=?, "
                + "librarydescs=?, "
                + "libraryrevisions=?, "
                + "datalocator=?, "
                + "status=?, "
                + "phase=?, "
                + "scheduled_production=?, "
                + "properties=?, "
                + "history=? where id=?",
            new Object[] {
                aBundle.getCreated(),
                aBundle.getUpdated(),
                aBundle.getGeneration(),
                aBundle.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLocks())),
                aBundle.getSchema(),
                aBundle.getSchemaRevision(),
                aBundle.getTxform(),
                aBundle.getTxformRevision(),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLibraries())),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getLibraryRevisions())),
                aBundle.getDataLocator(),
                aBundle.getStatus()!=null ? aBundle.getStatus().toString() : null,
                aBundle.getPhase().toString(),
                new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getProperties())),
                new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getHistory())),
                aBundle.getID()
            }
        );
    }

    @Override
    public void getExclusiveLock() throws Exception {
        // Derby keeps a table lock taken this way until the current transaction commits or rolls
        // back.
        int cnt = getTemplate().update("lock table "+getTableName(getTable())+" in exclusive mode", new Object[0]);
        if (cnt<0) {
            throw new Exception("can't get exclusive lock");
        }
    }

    @Override
    public List<String> selectBySchema(String aSchema) throws Exception {
        // Same query as the phase-aware variant, with ALL_PHASES passed as the phase set.
        return selectBySchemaAndPhases(
            aSchema, 
            RSLifecyclePhase.ALL_PHASES
        );            
    }
    
    @Override
    public List<String> selectBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases) throws Exception {
        // The schema value is bound first because its placeholder comes before the phase clause.
        // The phase clause and the phase parameters are both built from the same set, so their
        // placeholders and values line up; for example, schema S with phases {A, B} binds S, then
        // the strings of A and B.
        return getTemplate().query(
            "select id from "
                +getTableName(getTable())
                +" where schemadesc=? and "
                +JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})","false", aPhases),
            PRODUCTIONBUNDLE_ID_ROW_MAPPER,
            CoreUtil.toFlatObjectArray(true, aSchema, CoreUtil.toStringElements(aPhases))
        );
    }

    @Override
    public List<String> selectBySchemaRevision(String aSchemaRevision) throws Exception {
        // Same query as the phase-aware variant, with ALL_PHASES passed as the phase set.
        return selectBySchemaRevisionAndPhases(
            aSchemaRevision, 
            RSLifecyclePhase.ALL_PHASES
        );
    }

    @Override
    public List<String> selectBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases) throws Exception {
        // Works like the schema lookup, but matches schemarevision; the revision is bound before
        // the phase values for the same placeholder-order reason.
        return getTemplate().query(
                "select id from "
                +getTableName(getTable())
                +" where schemarevision=? and "
                +JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})","false", aPhases),
            PRODUCTIONBUNDLE_ID_ROW_MAPPER,
            CoreUtil.toFlatObjectArray(true, aSchemaRevision, CoreUtil.toStringElements(aPhases))
        );
    }

    @Override
    public List<String> selectByTXFormRevisionAndPhases(String aTXFormRevision, Set<RSLifecyclePhase> aPhases) throws Exception {
        // Matches txformrevision and binds it ahead of the phase values; there is no variant
        // without phases here.
        return getTemplate().query(
            "select id from "
                +getTableName(getTable())
                +" where txformrevision=? and "
                +JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})","false", aPhases),
            PRODUCTIONBUNDLE_ID_ROW_MAPPER,
            CoreUtil.toFlatObjectArray(true, aTXFormRevision, CoreUtil.toStringElements(aPhases))
        );
    }

    /**
     * Loads whole bundles rather than IDs, because its only caller needs each bundle's library
     * revisions; the phase values are the only parameters.
     */
    private List<RSProductionBundle> selectByPhases(Set<RSLifecyclePhase> aPhases) throws Exception {
        return getTemplate().query(
            "select * from "
                +getTableName(getTable())
                +" where "
                +JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})","false", aPhases),
            PRODUCTIONBUNDLE_ROW_MAPPER,
            CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(aPhases))
        );    
    }

    @Override
    public List<String> selectByLibraryRevisionAndPhases(String aLibraryRevision,
            Set<RSLifecyclePhase> aPhases) throws Exception {
        // Library revisions are stored in a BLOB column rather than a queryable one, so matching
        // happens in memory on the bundles loaded for the given phases.
        List<String> result = new ArrayList<>();
        // Example: bundle A with revisions r1 and r2 and bundle B with r3, asked for r2, yield a
        // list holding only A's id.
        for (RSProductionBundle next : selectByPhases(aPhases)) {
            if (next.getLibraryRevisions().contains(aLibraryRevision)) {
                result.add( next.getID() );
            }
        };
        return result;
    }

    @Override
    public List<String> selectBySchemaAndStatus(String aSchema, RSProductionBundleStatus aStatus) throws Exception {
        // Status is dereferenced here, so a null status cannot be passed; schema and status must
        // both match exactly.
        return getTemplate().query(
            "select id from "+getTableName(getTable())+" where schemadesc=? and status=?",
            PRODUCTIONBUNDLE_ID_ROW_MAPPER,
            new Object[] { aSchema, aStatus.toString() }
        );        
    }

    @Override
    public List<String> selectByStatus(RSProductionBundleStatus aStatus) throws Exception {
        // Status is dereferenced, so it must be non-null; the result holds the IDs of every bundle
        // with that status.
        return getTemplate().query(
            "select id from "+getTableName(getTable())+" where status=?",
            PRODUCTIONBUNDLE_ID_ROW_MAPPER,
            new Object[] { aStatus.toString() }
        );        
    }

    @Override
    public Map<String, Date> selectByScheduledToProduction(Date aDate) throws Exception {
        // Returns every bundle scheduled at or before aDate, keyed by id. Rows whose
        // scheduled_production is NULL never match, because comparing NULL yields unknown in SQL.
        return getJdbcTemplate().query(
            "select id, scheduled_production from "+getTableName(getTable())+" where scheduled_production <=?", 
            new Object[] { aDate },
            new ResultSetExtractor<Map<String,Date>>() {
                @Override
                public Map<String, Date> extractData(ResultSet aResultSet) throws SQLException, DataAccessException {
                    // A HashMap keeps no row order, and a repeated id would keep the last
                    // timestamp read.
                    Map<String, Date> map = new HashMap<>();
                    while (aResultSet.next()) {
                        // The id column is CHAR, which Derby pads with trailing blanks to its
                        // declared length, so it is trimmed before it becomes a key.
                        map.put(aResultSet.getString("id").trim(), aResultSet.getTimestamp("scheduled_production"));
                    }   
                    return map;
                }
            }
        );
    }
    
 }
