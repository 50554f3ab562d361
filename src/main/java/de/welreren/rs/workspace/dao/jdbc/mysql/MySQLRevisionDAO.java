/*
 * Stores revisions with typed content T in a MySQL table whose name a subclass supplies through
 * getTable. Each query obtains a fresh row mapper from getRevisionRowMapper, which subclasses can
 * override to map their content type. Lookups return single revisions by id or by version and
 * descriptor, lists by descriptor optionally restricted to lifecycle phases, or ids by status.
 * insert and update write every column, serializing locks, properties and content to byte arrays
 * bound as BLOBs, and getExclusiveLock delegates to the system DAO for the table that
 * validateTableStructure makes lockable.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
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
 * Implementation of RevisionDAO for MySQL.
 *
 * @param <T> The content-type of the revision.
 */
public abstract class MySQLRevisionDAO<T extends RSRevisionContent> extends MySQLLockableDAO implements RevisionDAO<T> {

  /** String-Row-Mapper. */
  protected final StringRowMapper revisionIDRowMapper = new StringRowMapper();

  /**
   * Get a new RowMapper for revisions.
   *
   * @return RevisionRowMapper of type T.
   */
   protected RevisionRowMapper<T> getRevisionRowMapper() {
     // A new mapper is built on every call; this method is the hook a subclass overrides to supply
     // a mapper for its own content type.
     return new RevisionRowMapper<T>();
   }

  /**
   * The table-name of the revisions this DAO handles.
   *
   * @return The table-name this DAO will work on.
   */
  protected abstract String getTable();

  @Override
  protected void validateTableStructure() throws Exception {
    // Column name/type pairs after the upper-cased schema and table; CONTENT holds the serialized
    // revision content, DESCRIPTION is TEXT.
    validateTableStructure(
      toUpperCase(getSchema()),
      toUpperCase(getTable()),
      "ID", "CHAR",
      "CREATED", "TIMESTAMP",
      "UPDATED", "TIMESTAMP",
      "GENERATION", "BIGINT",
      "EDITION", "BIGINT",
      "LOCKS", "LONGBLOB",
      "DESCRIPTOR", "CHAR",
      "VERSION", "CHAR",
      "DESCRIPTION", "TEXT",
      "STATUS", "CHAR",
      "PHASE", "CHAR",
      "PROPERTIES", "LONGBLOB",
      "CONTENT", "LONGBLOB"
    );
    // Need table locking
    systemDAO.ensureTableLockable(getTableName(getTable()));
  }

  @Override
  public void delete(final String aID) throws Exception {
    String sql = new StringBuilder("delete from ").append(getTableName(getTable())).append(" where id=?").toString();
    // The affected-row count is ignored, so an unknown id is deleted silently.
    getTemplate().update(sql, new Object[]{aID});
  }

  @Override
  public RSRevision<T> selectByID(final String aID) throws Exception {
    String sql = new StringBuilder("select * from ").append(getTableName(getTable())).append(" where id=?").toString();
    List<RSRevision<T>> result = getTemplate().query(sql, getRevisionRowMapper(), new Object[]{aID});
    // Ids are expected to be unique: several rows raise an unchecked error, none returns null.
    if(result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if(result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public List<RSRevision<T>> selectByDescriptor(final String aDescriptor) throws Exception {
    // Without a phase restriction the search runs over RSLifecyclePhase.ALL_PHASES, sharing one
    // query with the phased variant.
    return selectByDescriptorAndPhases(aDescriptor, RSLifecyclePhase.ALL_PHASES);
  }

  @Override
  public List<RSRevision<T>> selectByDescriptorAndPhases(final String aDescriptor, final Set<RSLifecyclePhase> aPhases) throws Exception {
    // Returns full revisions, content included; the arguments are aDescriptor followed by the
    // phase strings, in the same order as the placeholders JDBCUtil generates.
    String sql = new StringBuilder("select * from ").append(getTableName(getTable())).append(" where descriptor=? and ").
      append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases)).toString();
    Object[] args = CoreUtil.toFlatObjectArray(true, aDescriptor, CoreUtil.toStringElements(aPhases));
    return getTemplate().query(sql, getRevisionRowMapper(), args);
  }

  @Override
  public List<String> selectByStatus(final RSRevisionStatus aStatus) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where status=?").toString();
    // A null status binds SQL null, and "status=null" is never true in SQL, so a null status
    // yields an empty list rather than an error.
    return getTemplate().query(sql, revisionIDRowMapper, new Object[]{ aStatus == null ? null : aStatus.toString() });
  }

  @Override
  public RSRevision<T> selectByVersionAndDescriptor(final String aVersion, final String aDescriptor) throws Exception {
    String sql = new StringBuilder("select * from ").append(getTableName(getTable())).append(" where version=? and descriptor=?").toString();
    // The version and descriptor pair is treated as unique: several rows raise an unchecked error,
    // none returns null.
    List<RSRevision<T>> result = getTemplate().query(sql, getRevisionRowMapper(), new Object[]{aVersion, aDescriptor});
    if(result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByVersionAndDescriptor': " + aVersion + ", " + aDescriptor);
    }
    if(result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public void insert(final RSRevision<T> aRevision) throws Exception {
    if(aRevision == null) {
      throw new RSException("illegal null-revision");
    }
    String sql = new StringBuilder("insert into ").append(getTableName(getTable())).append(" (id, created, updated, generation, edition, locks, descriptor, version, description, status, phase, properties, content) values(?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
    // Status and phase are converted with toString unchecked, so both must be set; thirteen values
    // bind positionally against the thirteen columns above.
    getTemplate().update(sql,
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
        new SqlParameterValue(Types.BLOB, toByteArray(aRevision.getContent())),
    }
    );
  }

  @Override
  public void update(final RSRevision<T> aRevision) throws Exception {
    if(aRevision == null) {
      throw new RSException("illegal null-revision");
    }
    String sql = new StringBuilder("update ").append(getTableName(getTable())).append(" set created=?, updated=?, generation=?, edition=?, locks=?, descriptor=?, version=?, description=?, status=?, phase=?, properties=?, content=? where id=?").toString();
    // Same columns as insert without id, which moves to the where clause and is the last argument;
    // an unknown id changes no rows and is not reported.
    getTemplate().update(sql,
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
        aRevision.getID(),
      }
    );
  }

  @Override
  public void getExclusiveLock() throws Exception {
    systemDAO.getExclusiveLock(getTableName(getTable()));
  }
}
