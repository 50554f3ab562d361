/*
 * Ties RSTXForm objects to the rs_txform table and TXFormRowMapper; the inherited
 * MySQLWorkspaceObjectDAO code runs the SQL with the table name and mapper supplied here.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.dao.jdbc.TXFormRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormDAO;

public class MySQLTXFormDAO extends MySQLWorkspaceObjectDAO<RSTXForm> implements TXFormDAO {
	@Override
	protected String getTable() {
		return "rs_txform";
	}

	@Override
	protected WorkspaceObjectRowMapper<RSTXForm> getRowMapper() {
		return new TXFormRowMapper();
	}
}
