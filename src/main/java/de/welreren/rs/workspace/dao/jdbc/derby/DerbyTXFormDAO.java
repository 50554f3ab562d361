/*
 * Binds the shared Derby workspace-object DAO to the rs_txform table and TXFormRowMapper, so
 * inherited operations read and write RSTXForm rows there.
 */
package de.welreren.rs.workspace.dao.jdbc.derby;

import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.dao.jdbc.TXFormRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormDAO;

/**
 * Our derby-jdbc-dao for tx-forms.
 */
public class DerbyTXFormDAO extends DerbyWorkspaceObjectDAO<RSTXForm> implements TXFormDAO {
  
  @Override
  protected String getTable() {
    return "rs_txform";
  }
  @Override
  protected WorkspaceObjectRowMapper<RSTXForm> getRowMapper() {
    // A new mapper instance is made on each call.
    return new TXFormRowMapper();
  }
}
