package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.dao.WorkspaceObjectDAO;

/**
 * DAO fuer {@link RSTXForm}s.
 */
public interface TXFormDAO extends WorkspaceObjectDAO<RSTXForm> {
}
