/*
 * Keeps links in one SQL Server table through the Spring JDBC template from AbstractJdbcDAO; each
 * link ties a contract to a schema and a bundle. Lookups by id or by contract return one link or
 * null. Lookups by schema or bundle, and selectAll, return only ids. Writes bind locks and
 * properties as VARBINARY byte arrays. getExclusiveLock takes its lock through table hints on a
 * select rather than a lock statement.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.StringRowMapper;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.dao.jdbc.DocxworldLinkRowMapper;
import de.welreren.rs.workspace.service.docxworld.DocxworldLinkDAO;

import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.SqlParameterValue;

public class MSSQLDocxworldLinkDAO extends AbstractJdbcDAO implements
    DocxworldLinkDAO {
  private static final DocxworldLinkRowMapper DOCXWORLD_LINK_ROW_MAPPER =
      new DocxworldLinkRowMapper();
  private static final StringRowMapper ID_ROW_MAPPER = new StringRowMapper();
  private static final String DOCXWORLD_LINK_TABLE_NAME = "rs_docxworld_link";

  @Override
  protected void validateTableStructure() throws Exception {
    // Same pair layout as the Derby DAOs, but timestamps are DATETIME, and the binary columns name
    // two type spellings joined by a bar, VARBINARY|IMAGE.
    validateTableStructure(toUpperCase(getSchema()), toUpperCase(DOCXWORLD_LINK_TABLE_NAME),
        "ID", "CHAR", "CREATED", "DATETIME", "UPDATED", "DATETIME", "GENERATION", "BIGINT",
        "EDITION", "BIGINT", "LOCKS", "VARBINARY|IMAGE",
        "CONTRACT", "CHAR", "SCHEMADESC", "CHAR", "BUNDLE", "CHAR", "DESCRIPTION", "VARCHAR",
        "PROPERTIES", "VARBINARY|IMAGE");
  }

  @Override
  public void delete(String aID) throws Exception {
    getTemplate().update("delete from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where id=?",
        new Object[] {aID});
  }

  @Override
  public RSDocxworldLink selectByID(String aID) throws Exception {
    List<RSDocxworldLink> result =
        getTemplate()
            .query(
                "select * from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where id=?",
                DOCXWORLD_LINK_ROW_MAPPER,
                new Object[] {aID});
    // More than one row for an id throws; no row gives null.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByID': " + aID);
    }
    if (result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public RSDocxworldLink selectByContract(String aContract) throws Exception {
    List<RSDocxworldLink> result =
        getTemplate().query(
            "select * from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where contract=?",
            DOCXWORLD_LINK_ROW_MAPPER,
            new Object[] {aContract});
    // The contract is treated as unique: a second row with the same contract makes this throw. The
    // schema and bundle lookups below allow many links and return their ids.
    if (result.size() > 1) {
      throw new RuntimeException("multiple entries for request 'selectByContract': "
          + aContract);
    }
    if (result.isEmpty()) {
      return null;
    }
    return result.get(0);
  }

  @Override
  public List<String> selectBySchema(String aSchema) throws Exception {
    // Column schemadesc holds the value of getSchema, as insert and update bind it.
    return getTemplate().query(
        "select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where schemadesc=?",
        ID_ROW_MAPPER,
        new Object[] {aSchema});
  }

  @Override
  public List<String> selectByBundle(String aBundle) throws Exception {
    return getTemplate().query(
        "select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME) + " where bundle=?",
        ID_ROW_MAPPER,
        new Object[] {aBundle});
  }

  @Override
  public List<String> selectAll() throws Exception {
    return getTemplate().query(
        "select id from " + getTableName(DOCXWORLD_LINK_TABLE_NAME),
        ID_ROW_MAPPER,
        new Object[] {});
  }

  @Override
  public void insert(RSDocxworldLink aLink) throws Exception {
    if (aLink == null) {
      throw new Exception("illegal null-docxworld-link");
    }
    // VARBINARY is used here where the Derby DAOs use BLOB. The parameter order must match the
    // column list, with getSchema feeding schemadesc.
    getTemplate()
        .update(
            "insert into "
                + getTableName(DOCXWORLD_LINK_TABLE_NAME)
                + " (id, created, updated, generation, edition, locks, contract, schemadesc, bundle, description, properties)"
                + " values(?,?,?,?,?,?,?,?,?,?,?)",
            new Object[] {aLink.getID(),
                aLink.getCreated(), aLink.getUpdated(), aLink.getGeneration(),
                aLink.getEdition(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getLocks())),
                aLink.getContract(), aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
                new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getProperties()))});
  }

  @Override
  public void update(RSDocxworldLink aLink) throws Exception {
    if (aLink == null) {
      throw new Exception("illegal null-docxworld-link");
    }
    // Parameters follow the set list with the id last for the where clause. An unknown id updates
    // nothing and raises no error.
    getTemplate().update(
        "update " + getTableName(DOCXWORLD_LINK_TABLE_NAME)
            + " set created=?, updated=?, generation=?, edition=?, locks=?, contract=?, schemadesc=?,"
            + "bundle=?, description=?, properties=? where id=?",
        new Object[] {aLink.getCreated(), aLink.getUpdated(), aLink.getGeneration(),
            aLink.getEdition(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getLocks())),
            aLink.getContract(), aLink.getSchema(), aLink.getBundle(), aLink.getDescription(),
            new SqlParameterValue(Types.VARBINARY, toByteArray(aLink.getProperties())),
            aLink.getID()});
  }

  @Override
  public void getExclusiveLock() throws Exception {
    // The rows are read and discarded. The xlock and tablockx hints make SQL Server take an
    // exclusive lock on the whole table, held until the transaction ends, so it only guards work
    // inside that transaction. No count is checked, so a failure surfaces only as the template's
    // exception.
    getTemplate().queryForList(
        "select * from " + getTableName(DOCXWORLD_LINK_TABLE_NAME)
            + " with (xlock, tablockx)",
        new Object[] {});
  }

}
