/*
 * Binds the Derby revision DAO to the rs_revision_txform table and TXFormRevisionRowMapper, so
 * inherited revision operations store RSTXFormContent revisions there.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.TXFormRevisionRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormRevisionDAO;

/**
 * Our derby-jdbc-dao for tx-form-revisions.
 */
public class DerbyTXFormRevisionDAO extends DerbyRevisionDAO<RSTXFormContent> implements TXFormRevisionDAO {

  @Override
  protected String getTable() {
    return "rs_revision_txform";
  }
  @Override
  protected RevisionRowMapper<RSTXFormContent> getRevisionRowMapper() {
    // Each call returns a new mapper rather than a shared one.
    return new TXFormRevisionRowMapper();
  }
}
