/*
 * Stores production bundle links in the fixed MySQL table rs_productionbundle_link, each link
 * tying a name and a schema descriptor to a bundle id. Reads go by id or name, returning one
 * mapped link or null, or by schema, bundle or no filter, returning id lists only. insert and
 * update write every column with locks and properties serialized to byte arrays bound as BLOBs,
 * and getExclusiveLock delegates to the system DAO for the same table, which
 * validateTableStructure makes lockable.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.core.dao.jdbc.mysql.MySQLLockableDAO;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.dao.jdbc.ProductionBundleLinkRowMapper;
import de.welreren.rs.workspace.service.link.ProductionBundleLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

/**
 * Implementation of MySQL ProductionBundleLinkDAO.
 */
public class MySQLProductionBundleLinkDAO extends MySQLLockableDAO implements ProductionBundleLinkDAO {

  /** Row-Mapper. */
  private static final ProductionBundleLinkRowMapper PRODUCTIONBUNDLE_LINK_ROW_MAPPER = new ProductionBundleLinkRowMapper();

  /** String-Row-Mapper. */
  private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();

  /** The table-name for productionbundlelinks. */
  private static final String PRODUCTIONBUNDLE_LINK_TABLE_NAME = "rs_productionbundle_link";

  @Override
  protected void validateTableStructure() throws Exception {
    // Column name/type pairs must match the columns used by insert, update and the row mapper;
    // DESCRIPTION is checked as TEXT rather than CHAR.
    validateTableStructure(
      toUpperCase(getSchema()),
      toUpperCase(PRODUCTIONBUNDLE_LINK_TABLE_NAME),
      "ID", "CHAR",
      "CREATED", "TIMESTAMP",
      "UPDATED", "TIMESTAMP",
      "GENERATION", "BIGINT",
      "EDITION", "BIGINT",
      "LOCKS", "LONGBLOB",
      "NAME", "CHAR",
      "SCHEMADESC", "CHAR",
      "BUNDLE", "CHAR",
      "DESCRIPTION", "TEXT",
      "PROPERTIES", "LONGBLOB"
    );
    // Need table locking
    systemDAO.ensureTableLockable(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME));
  }

  @Override
  public void delete(final String aID) throws Exception {
    String sql = new StringBuilder("delete from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" where id=?").toString();
    // The affected-row count is ignored, so deleting an unknown id is silent.
    getTemplate().update(sql, new Object[]{aID});
  }

  @Override
  public RSProductionBundleLink selectByID(final String aID) throws Exception {
    String sql = new StringBuilder("select * from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" where id=?").toString();
    List<RSProductionBundleLink> result = getTemplate().query(sql, PRODUCTIONBUNDLE_LINK_ROW_MAPPER, new Object[]{aID});
    // More than one row for an id is raised as an unchecked error; no row gives null.
    if(result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if(result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public RSProductionBundleLink selectByName(final String aName) throws Exception {
    String sql = new StringBuilder("select * from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" where name=?").toString();
    List<RSProductionBundleLink> result = getTemplate().query(sql, PRODUCTIONBUNDLE_LINK_ROW_MAPPER, new Object[]{aName});
    // Names are treated as unique: duplicates raise an unchecked error, and an unknown name
    // returns null.
    if(result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByName': " + aName);
    }
    if(result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public List<String> selectBySchema(final String aSchema) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" where schemadesc=?").toString();
    // Returns ids only, possibly empty; callers resolve each one through selectByID.
    return getTemplate().query(sql, ID_ROW_MAPPER, new Object[]{aSchema});
  }

  @Override
  public List<String> selectByBundle(final String aBundle) throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" where bundle=?").toString();
    return getTemplate().query(sql, ID_ROW_MAPPER, new Object[]{aBundle});
  }

  @Override
  public List<String> selectAll() throws Exception {
    String sql = new StringBuilder("select id from ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).toString();
    // The empty argument array is needed because the SQL has no placeholders.
    return getTemplate().query(sql, ID_ROW_MAPPER, new Object[]{});
  }

  @Override
  public void insert(final RSProductionBundleLink aLink) throws Exception {
    if(aLink == null) {
      throw new Exception("illegal null-productionbundle-link");
    }
    // Eleven columns and eleven placeholders, bound positionally in the order of the array below;
    // locks and properties bind as BLOBs with an explicit JDBC type so null values still carry a
    // type.
    String sql = new StringBuilder("insert into ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" (id, created, updated, generation, edition, locks, name, schemadesc, bundle, description, properties) values(?,?,?,?,?,?,?,?,?,?,?)").toString();
    getTemplate().update(sql,
      new Object[] {
        aLink.getID(),
        aLink.getCreated(),
        aLink.getUpdated(),
        aLink.getGeneration(),
        aLink.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
        aLink.getName(),
        aLink.getSchema(),
        aLink.getBundle(),
        aLink.getDescription(),
        new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())),
      }
    );
  }

  @Override
  public void update(final RSProductionBundleLink aLink) throws Exception {
    if(aLink == null) {
      throw new Exception("illegal null-productionbundle-link");
    }
    // Same columns as insert without id, which goes into the where clause and is the final
    // argument; an unknown id updates nothing and is not reported.
    String sql = new StringBuilder("update ").append(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME)).append(" set created=?, updated=?, generation=?, edition=?, locks=?, name=?, schemadesc=?,bundle=?, description=?, properties=? where id=?").toString();
    getTemplate().update(sql,
      new Object[] {
        aLink.getCreated(),
        aLink.getUpdated(),
        aLink.getGeneration(),
        aLink.getEdition(),
        new SqlParameterValue(Types.BLOB, toByteArray(aLink.getLocks())),
        aLink.getName(),
        aLink.getSchema(),
        aLink.getBundle(),
        aLink.getDescription(),
        new SqlParameterValue(Types.BLOB, toByteArray(aLink.getProperties())),
        aLink.getID(),
      }
    );
  }

  @Override
  public void getExclusiveLock() throws Exception {
    systemDAO.getExclusiveLock(getTableName(PRODUCTIONBUNDLE_LINK_TABLE_NAME));
  }
}
