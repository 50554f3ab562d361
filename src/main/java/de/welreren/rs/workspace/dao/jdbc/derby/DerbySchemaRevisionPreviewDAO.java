/*
 * Stores schema-revision previews in the rs_schemarevision_preview table, one row per preview
 * keyed by id, through the JdbcTemplate from AbstractJdbcDAO. Lookups by schema revision, status
 * or a list of states return only ids, while selectByID maps a full row with the shared preview
 * row mapper. Insert and update write the same ten data columns, turning locks and properties into
 * BLOB parameters and the status into its string form. getExclusiveLock lets a caller lock the
 * whole table before a sequence of these calls.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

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
 * derby-jdbc-dao for schema-revision-preview
 */
public class DerbySchemaRevisionPreviewDAO extends AbstractJdbcDAO implements SchemaRevisionPreviewDAO {
  
  /** preview-row-mapper */
  private final static SchemaRevisionPreviewRowMapper SCHEMA_REVISION_PREVIEW_ROW_MAPPER = new SchemaRevisionPreviewRowMapper();
  /** id-row-mapper */
  private final static StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
  /** the preview-table */
  private static final String SCHEMA_REVISION_PREVIEW_TABLE_NAME = "rs_schemarevision_preview";

  @Override
  protected void validateTableStructure() throws Exception {
    // Checks the table against eleven expected column names and types; schema and table names are
    // upper-cased because Derby stores unquoted identifiers in upper case.
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(SCHEMA_REVISION_PREVIEW_TABLE_NAME),
        "ID", "CHAR", 
        "CREATED", "TIMESTAMP", 
        "UPDATED", "TIMESTAMP", 
        "GENERATION", "BIGINT", 
        "EDITION", "BIGINT", 
        "LOCKS", "BLOB",
        "SCHEMAREVISION", "CHAR",
        "RSJOB", "CHAR",
        "PREVIEWDATA", "CHAR",
        "STATUS", "CHAR",
        "PROPERTIES", "BLOB");
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#delete(java.lang.String)
   */
  @Override
  public void delete(String id) throws Exception {
    // An id with no row changes nothing and raises no error.
    getTemplate().update("delete from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?", id);
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#selectByID(java.lang.String)
   */
  @Override
  public RSSchemaRevisionPreview selectByID(String id) throws Exception {
    List<RSSchemaRevisionPreview> result = getTemplate().query("select * from " 
        + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " where id=?", 
        SCHEMA_REVISION_PREVIEW_ROW_MAPPER, id);
    // The id column is expected to be unique: two or more rows raise an unchecked exception
    // instead of picking one, and no row yields null.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + id);
    }
    return result.isEmpty() ? null : result.get(0);
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#selectBySchemaRevision(java.lang.String)
   */
  @Override
  public List<String> selectBySchemaRevision(String schemaRevisionID) throws Exception {
    // Returns the ids of all previews bound to the given schema revision, or an empty list when
    // none match.
    return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) 
        + " where schemarevision=?", ID_ROW_MAPPER, schemaRevisionID);
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#selectByStatus(de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus)
   */
  @Override
  public List<String> selectByStatus(final RSSchemaRevisionPreviewStatus status) throws Exception {
    // A null status is rejected with a checked exception before status.toString() is reached; the
    // column holds the string form that insert and update write.
    if (status == null) {
      throw new Exception("illegal null-status");
    }
    return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) 
        + " where status=?", ID_ROW_MAPPER, status.toString());
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#selectByStates(java.util.List)
   */
  @Override
  public List<String> selectByStates(List<RSSchemaRevisionPreviewStatus> states) throws Exception {
    // JDBCUtil expands the in-clause from the template and the list, and the states are bound as
    // their string forms, the same form insert stores, so a row matches when its status string
    // equals one of them.
    return getTemplate().query("select id from " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) 
        + " where " + JDBCUtil.compileCollectionTemplateToPlaceholders("status in ({{}})", "false", states), 
        ID_ROW_MAPPER, CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(states)));
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#insert(de.welreren.rs.workspace.api.RSSchemaRevisionPreview)
   */
  @Override
  public void insert(RSSchemaRevisionPreview preview) throws Exception {
    // Only the preview itself is checked; its status is also dereferenced below, so a preview
    // without a status fails while the parameter array is built.
    if (preview == null) {
      throw new Exception("illegal null-preview");
    }
    // Values are bound by position, so the array must follow the column list; locks and properties
    // are serialized with toByteArray and typed as BLOB.
    getTemplate().update("insert into " 
        + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) 
        + " (id, created, updated, generation, edition, locks, schemarevision, rsjob, previewdata, status, properties) values(?,?,?,?,?,?,?,?,?,?,?)", 
        new Object[] {
            preview.getID(), preview.getCreated(), preview.getUpdated(), preview.getGeneration(), preview.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(preview.getLocks())), preview.getSchemaRevision(), 
            preview.getRsJob(), preview.getPreviewData(), preview.getStatus().toString(), 
            new SqlParameterValue(Types.BLOB, toByteArray(preview.getProperties()))
        });
  }

  /**
   * {@inheritDoc}
   * @see de.welreren.rs.workspace.service.preview.SchemaRevisionPreviewDAO#update(de.welreren.rs.workspace.api.RSSchemaRevisionPreview)
   */
  @Override
  public void update(RSSchemaRevisionPreview preview) throws Exception {
    if (preview == null) {
      throw new Exception("illegal null-preview");
    }
    // Overwrites every column but id, created included, so callers must pass the full current
    // state; id comes last because it binds the where clause, and an unknown id updates zero rows
    // without error.
    getTemplate().update("update " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) 
        + " set created=?, updated=?, generation=?, edition=?, locks=?, schemarevision=?, rsjob=?, previewdata=?, status=?, properties=? where id=?", 
        new Object[] {
            preview.getCreated(), preview.getUpdated(), preview.getGeneration(), preview.getEdition(),
            new SqlParameterValue(Types.BLOB, toByteArray(preview.getLocks())),
            preview.getSchemaRevision(), preview.getRsJob(), preview.getPreviewData(),
            preview.getStatus().toString(), new SqlParameterValue(Types.BLOB, toByteArray(preview.getProperties())), 
            preview.getID()
        });
  }

  @Override
  public void getExclusiveLock() throws Exception {
    // Derby's LOCK TABLE holds the lock until the surrounding transaction ends, so it only
    // serializes work done in that transaction; only a negative count is treated as failure.
    int cnt = getTemplate().update("lock table " + getTableName(SCHEMA_REVISION_PREVIEW_TABLE_NAME) + " in exclusive mode", new Object[0]);
    if (cnt < 0) {
      throw new Exception("can't get exclusive lock");
    }
  }
}
