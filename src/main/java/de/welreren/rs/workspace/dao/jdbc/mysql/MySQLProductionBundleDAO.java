/*
 * Persists production bundles in one MySQL table whose name a subclass supplies through getTable,
 * running positional-parameter SQL through the template inherited from the lockable base DAO.
 * validateTableStructure checks the expected columns and makes the table lockable. insert and
 * update write every column, turning locks, library lists, properties and history into byte arrays
 * bound as BLOBs. The select methods return either fully mapped bundles or only id strings, and
 * lifecycle-phase filters are expanded into an SQL "in" list at call time. Library revisions are
 * matched in Java rather than SQL because they live inside a serialized blob.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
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

/**
 * Implementation of MySQL ProductionBundleDAO.
 */
public abstract class MySQLProductionBundleDAO extends MySQLLockableDAO implements ProductionBundleDAO {

  /** Row-Mapper. */
  private static final ProductionBundleRowMapper PRODUCTIONBUNDLE_ROW_MAPPER = new ProductionBundleRowMapper();

  /** String-Row-Mapper. */
  private static final StringRowMapper PRODUCTIONBUNDLE_ID_ROW_MAPPER = new StringRowMapper();

  /**
   * The table-name of the productionbundles this DAO handles.
   *
   * @return The table-name this DAO will work on.
   */
  protected abstract String getTable();

  @Override
  protected void validateTableStructure() throws Exception {
    // Expected columns are passed as alternating name/type pairs after the upper-cased schema and
    // table name, so adding a column means appending one name and one type here and keeping
    // insert, update and the row mapper in step.
    validateTableStructure(
      toUpperCase(getSchema()),
      toUpperCase(getTable()),
      "ID", "CHAR",
      "CREATED", "TIMESTAMP",
      "UPDATED", "TIMESTAMP",
      "GENERATION", "BIGINT",
      "EDITION", "BIGINT",
      "LOCKS", "LONGBLOB",
      "SCHEMADESC", "CHAR",
      "SCHEMAREVISION", "CHAR",
      "TXFORMDESC", "CHAR",
      "TXFORMREVISION", "CHAR",
      "LIBRARYDESCS", "LONGBLOB",
      "LIBRARYREVISIONS", "LONGBLOB",
      "DATALOCATOR", "CHAR",
      "STATUS", "CHAR",
      "PHASE", "CHAR",
      "SCHEDULED_PRODUCTION", "TIMESTAMP",
      "PROPERTIES", "LONGBLOB",
      "HISTORY", "LONGBLOB"
    );
    // Need table locking
    systemDAO.ensureTableLockable(getTableName(getTable()));
  }

  @Override
  public void delete(final String aID) throws Exception {
    // The affected-row count returned by update is ignored, so deleting an id that does not exist
    // passes without any error.
    String sql = new StringBuilder("delete from ").append(getTableName(getTable())).append(" where id=?").toString();
    getTemplate().update(sql, new Object[]{aID});
  }

  @Override
  public RSProductionBundle selectByID(final String aID) throws Exception {
    String sql = new StringBuilder("select * from ").append(getTableName(getTable())).append(" where id=?").toString();
    List<RSProductionBundle> items = getTemplate().query(sql, PRODUCTIONBUNDLE_ROW_MAPPER, new Object[]{aID});
    // Ids are expected to be unique: two or more rows are raised as an unchecked error, and no row
    // gives null rather than an exception.
    if(items.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if(items.isEmpty()) {
      return null;
    }
    return items.get(0);
  }

  @Override
  public void insert(final RSProductionBundle aBundle) throws Exception {
    if(aBundle == null) {
      throw new Exception("illegal null-productionbundle");
    }
    // The 18 column names and the 18 placeholders must stay in the same order as the argument
    // array below, since binding is purely positional.
    String sql = new StringBuilder("insert into ").append(getTableName(getTable())).append(" (id, created, updated, generation, edition, locks, schemadesc, schemarevision, txformdesc, txformrevision, librarydescs, libraryrevisions, datalocator, status, phase, scheduled_production, properties, history) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
    // Status may be null and is then stored as SQL null, but phase is converted with toString
    // unchecked, so a bundle must carry a phase; blob fields and the schedule time are wrapped in
    // SqlParameterValue so they bind with an explicit JDBC type even when null.
    getTemplate().update(sql,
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
        aBundle.getStatus() != null ? aBundle.getStatus().toString() : null,
        aBundle.getPhase().toString(),
        new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
        new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getProperties())),
        new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getHistory())),
      }
    );
  }

  @Override
  public void update(final RSProductionBundle aBundle) throws Exception {
    if(aBundle == null) {
      throw new Exception("illegal null-productionbundle");
    }
    // Same column list as insert minus id, which moves to the where clause and is therefore the
    // last argument; an unknown id updates no rows and is not reported.
    String sql = new StringBuilder("update ").append(getTableName(getTable())).append(" set created=?, updated=?, generation=?, edition=?, locks=?, schemadesc=?, schemarevision=?, txformdesc=?, txformrevision=?, librarydescs=?, libraryrevisions=?, datalocator=?, status=?, phase=?, scheduled_production=?, properties=?, history=? where id=?").toString();
    getTemplate().update(sql,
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
        aBundle.getStatus() != null ? aBundle.getStatus().toString() : null,
        aBundle.getPhase().toString(),
        new SqlParameterValue(Types.TIMESTAMP, aBundle.getScheduledToProduction()),
        new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getProperties())),
        new SqlParameterValue(Types.BLOB, toByteArray(aBundle.getHistory())),
        aBundle.getID(),
      }
    );
  }

  @Override
  public void getExclusiveLock() throws Exception {
    systemDAO.getExclusiveLock(getTableName(getTable()));
  }

  @Override
  public List<String> selectBySchema(final String aSchema) throws Exception {
    // Searching without a phase restriction is expressed as a search over
    // RSLifecyclePhase.ALL_PHASES, so both paths share one query.
    return selectBySchemaAndPhases(aSchema, RSLifecyclePhase.ALL_PHASES);
  }

  @Override
  public List<String> selectBySchemaAndPhases(final String aSchema, final Set<RSLifecyclePhase> aPhases) throws Exception {
    // The phase condition text is generated by JDBCUtil from the template and the given phases;
    // the arguments are aSchema first and then the phases as strings, matching the placeholder
    // order in the finished SQL.
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where schemadesc=? and ").
      append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases)).toString();
    Object[] args = CoreUtil.toFlatObjectArray(true, aSchema, CoreUtil.toStringElements(aPhases));
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ID_ROW_MAPPER, args);
  }

  @Override
  public List<String> selectBySchemaRevision(final String aSchemaRevision) throws Exception {
    return selectBySchemaRevisionAndPhases(aSchemaRevision, RSLifecyclePhase.ALL_PHASES);
  }

  @Override
  public List<String> selectBySchemaRevisionAndPhases(final String aSchemaRevision, final Set<RSLifecyclePhase> aPhases) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where schemarevision=? and ").
      append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases)).toString();
    Object[] args = CoreUtil.toFlatObjectArray(true, aSchemaRevision, CoreUtil.toStringElements(aPhases));
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ID_ROW_MAPPER, args);
  }

  @Override
  public List<String> selectByTXFormRevisionAndPhases(final String aTXFormRevision, final Set<RSLifecyclePhase> aPhases) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where txformrevision=? and ").
      append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases)).toString();
    Object[] args = CoreUtil.toFlatObjectArray(true, aTXFormRevision, CoreUtil.toStringElements(aPhases));
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ID_ROW_MAPPER, args);
  }

  /**
   * Select by lifecycle-phases.
   *
   * @param aPhases Lifecycle-phases.
   * @return List of ProductionBundles.
   * @throws Exception On error.
   */
  private List<RSProductionBundle> selectByPhases(final Set<RSLifecyclePhase> aPhases) throws Exception {
    // Selects whole rows rather than ids because the only caller needs the deserialized library
    // revisions of each bundle; the arguments are just the phase strings since there is no other
    // placeholder.
    String sql = new StringBuilder("select * from ").append(getTableName(getTable())).append(" where ").
      append(JDBCUtil.compileCollectionTemplateToPlaceholders("phase in ({{}})", "false", aPhases)).toString();
    Object[] args = CoreUtil.toFlatObjectArray(true, CoreUtil.toStringElements(aPhases));
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ROW_MAPPER, args);
  }

  @Override
  public List<String> selectByLibraryRevisionAndPhases(final String aLibraryRevision, final Set<RSLifecyclePhase> aPhases) throws Exception {
    // Library revisions are stored serialized in a blob-field,
    // so load the bundles of the phases and filter them by aLibraryRevision...
    List<String> result = new ArrayList<String>();
    // Every bundle in the given phases is loaded and deserialized, so the cost grows with the
    // table size rather than with the number of matches; for example bundles A with [r1, r2] and B
    // with [r3] searched for r2 give only A's id.
    for(RSProductionBundle next : selectByPhases(aPhases)) {
      List<String> libs = next.getLibraryRevisions();
      // getLibraryRevisions must return a list, not null, for each loaded bundle; matching is
      // exact string equality via contains.
      if(libs.contains(aLibraryRevision)) {
        result.add(next.getID());
      }
    }
    return result;
  }

  @Override
  public List<String> selectBySchemaAndStatus(final String aSchema, final RSProductionBundleStatus aStatus) throws Exception {
    // aStatus must be non-null because toString is called on it; the status is compared in its
    // string form, as insert stored it.
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where schemadesc=? and status=?").toString();
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ID_ROW_MAPPER, new Object[]{ aSchema, aStatus.toString() });
  }

  @Override
  public List<String> selectByStatus(final RSProductionBundleStatus aStatus) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(getTable())).append(" where status=?").toString();
    // Returns only ids; callers load full bundles through selectByID when needed.
    return getTemplate().query(sql, PRODUCTIONBUNDLE_ID_ROW_MAPPER, new Object[]{ aStatus.toString() });
  }

  @Override
  public Map<String, Date> selectByScheduledToProduction(final Date aDate) throws Exception {
    // The bound is inclusive, so a bundle scheduled exactly at aDate is returned; rows whose
    // scheduled_production is null never satisfy the comparison in SQL and are left out.
    String sql = new StringBuilder("select id, scheduled_production from ").append(getTableName(getTable())).append(" where scheduled_production <=?").toString();
    // A ResultSetExtractor is used instead of a row mapper because two columns per row are
    // gathered into one map keyed by id.
    return getJdbcTemplate().query(sql, new Object[]{ aDate }, new ResultSetExtractor<Map<String, Date>>() {
      @Override
      public Map<String, Date> extractData(final ResultSet aResultSet) throws SQLException, DataAccessException {
        Map<String, Date> map = new HashMap<String, Date>();
        while(aResultSet.next()) {
          // Ids are trimmed before becoming keys, a repeated id would overwrite the earlier entry,
          // and the HashMap gives no ordering by schedule time.
          map.put(aResultSet.getString("id").trim(), aResultSet.getTimestamp("scheduled_production"));
        }
        return map;
      }
    });
  }

}
