/*
 * Stores revisions, whose content type is the generic parameter, in a Derby table that a subclass
 * names through getTable. Each revision is written as scalar columns plus typed BLOB parameters
 * for locks, properties and content, and is rebuilt by the mapper that getRevisionRowMapper
 * returns. Lookups by ID, or by version together with descriptor, return one revision or null and
 * reject duplicates. Descriptor lookups return full revisions narrowed to a phase set, while the
 * status lookup returns IDs only.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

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

public abstract class DerbyRevisionDAO<T extends RSRevisionContent> extends AbstractJdbcDAO implements RevisionDAO<T> {

    /**
     * Maps the single id column selected by the status lookup.
     */
    protected final StringRowMapper revisionIDRowMapper = new StringRowMapper();
    
    /**
     * Backing table name, passed through getTableName by every statement here.
     */
    protected abstract String getTable();
    
    /**
     * Creates a new mapper on each call; as a protected method, a subclass can override it to
     * supply a mapper suited to its content type.
     */
    protected RevisionRowMapper<T> getRevisionRowMapper() { return new RevisionRowMapper<T>(); };

    @Override
    protected void validateTableStructure() throws Exception {
        // Schema and table names are upper-cased to match Derby's storage of unquoted identifiers;
        // the remaining arguments pair each expected column name with its type name.
        validateTableStructure(
            toUpperCase(getSchema()),
            toUpperCase(getTable()),
            "ID", "CHAR",
            "CREATED", "TIMESTAMP",
            "UPDATED", "TIMESTAMP",
            "GENERATION", "BIGINT",
            "EDITION", "BIGINT",
            "LOCKS", "BLOB",
            "DESCRIPTOR", "CHAR",
            "VERSION", "CHAR",
            "DESCRIPTION", "VARCHAR",
            "STATUS", "CHAR",
            "PHASE", "CHAR",
            "PROPERTIES", "BLOB",
            "CONTENT", "BLOB"
        );
    }

    @Override
    public void delete(String aID) throws Exception {
        // Deleting an id that has no row changes nothing and raises no error.
        getTemplate().update("delete from "+getTableName(getTable())+" where id=?", new Object[] { aID });
    }

    @Override
    public RSRevision<T> selectByID(String aID) throws Exception {
        List<RSRevision<T>> result = getTemplate().query(
            "select * from "
            +getTableName(getTable())
            +" where id=?",
            getRevisionRowMapper(),
            new Object[] { aID }
        );
        // Two or more rows for one id is an error; no row yields null.
        if (result.size()>1) {
            throw new RuntimeException("multiple entries for request 'selectByID': "+aID);
        } else if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }
    
    @Override
    public List<RSRevision<T>> selectByDescriptor(String aDescriptor) throws Exception {
        // Same query as the phase-aware variant, with ALL_PHASES passed as the phase set.
        return selectByDescriptorAndPhases(aDescriptor, RSLifecyclePhase.ALL_PHASES);
    }

    
    @Override
    public List<RSRevision<T>> selectByDescriptorAndPhases(String aDescriptor,Set<RSLifecyclePhase> aPhases) throws Exception {
        // The descriptor is bound first because its placeholder precedes the phase clause; the
        // phase values follow, built from the same set as the clause.
        return getTemplate().query(
            "select * from "
            +getTableName(getTable())
            +" where descriptor=? and "
            +JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})","false", aPhases),
            getRevisionRowMapper(),
            CoreUtil.toFlatObjectArray(true, aDescriptor, CoreUtil.toStringElements(aPhases))
        );
    }

    @Override
    public List<String> selectByStatus(RSRevisionStatus aStatus) throws Exception {
        // A null status binds SQL NULL, and status=NULL is never true in SQL, so a null status
        // returns an empty list rather than the rows that have no status.
        return getTemplate().query(
            "select id from "+getTableName(getTable())+" where status=?",
            revisionIDRowMapper,
            new Object[] { aStatus==null ? null : aStatus.toString() }
        );
    }

    
    @Override
    public RSRevision<T> selectByVersionAndDescriptor(String aVersion, String aDescriptor) throws Exception {
        // Version and descriptor together are expected to identify a single revision.
        List<RSRevision<T>> result = getTemplate().query(
            "select * from "
            +getTableName(getTable())
            +" where version=? and descriptor=?",
            getRevisionRowMapper(),
            new Object[] { aVersion, aDescriptor }
        );
        // Duplicates for the pair are an error; no match yields null.
        if (result.size()>1) {
            throw new RuntimeException("multiple entries for request 'selectByVersionAndDescriptor': "+aVersion+", "+aDescriptor);
        } else if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }
    
    @Override
    public void insert(RSRevision<T> aRevision) throws Exception {
        // Unlike production bundles, revisions dereference both status and phase, so both must be
        // set before insert or update.
        if (aRevision == null) {
            throw new RSException("illegal null-revision");
        }
        // Thirteen columns and thirteen parameters in the same order. Content, locks and
        // properties are bound as typed BLOB values.
        getTemplate().update(
            "insert into "
                +getTableName(getTable())
                +" (id, "
                + "created, "
                + "updated, "
                + "generation, "
                + "edition, "
                + "locks, "
                + "descriptor, "
                + "version, "
                + "description, "
                + "status, phase, "
                + "properties, "
                + "content) values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
            new Object[] {
                aRevision.getID(),
                aRevision.getCreated(),
                aRevision.getUpdated(), 
                aRevision.getGeneration(), 
                aRevision.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getLocks())), 
                aRevision.getDescriptor(),
                aRevision.getVersion(),
                aRevision.getDescription(),
                aRevision.getStatus().toString(),
                aRevision.getPhase().toString(),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getProperties())),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getContent()))
            }
        );
    }

    @Override
    public void update(RSRevision<T> aRevision) throws Exception {
        if (aRevision == null) {
            throw new RSException("illegal null-revision");
        }
        // Overwrites every column except id; the id is bound last for the where clause, and a
        // revision with no stored row changes nothing.
        getTemplate().update(
                "update "
                +getTableName(getTable())
                +" set created=?, "
                + "updated=?, "
                + "generation=?, "
                + "edition=?, "
                + "locks=?, "
                + "descriptor=?, "
                + "version=?, "
                + "description=?, "
                + "status=?, "
                + "phase=?, "
                + "properties=?, "
                + "content=? where id=?",
            new Object[] {
                aRevision.getCreated(),
                aRevision.getUpdated(),
                aRevision.getGeneration(),
                aRevision.getEdition(),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getLocks())),
                aRevision.getDescriptor(),
                aRevision.getVersion(),
                aRevision.getDescription(),
                aRevision.getStatus().toString(),
                aRevision.getPhase().toString(),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getProperties())),
                new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getContent())),
                aRevision.getID()
            }
        );
    }

    @Override
    public void getExclusiveLock() throws Exception {
        // Derby holds this table lock until the current transaction ends.
        int cnt = getTemplate().update("lock table "+getTableName(getTable())+" in exclusive mode", new Object[0]);
        if (cnt<0) {
            throw new Exception("can't get exclusive lock");
        }
    }
}
