/*
 * Ties RSTXFormContent revisions to the rs_revision_txform table and TXFormRevisionRowMapper; the
 * inherited MySQLRevisionDAO code runs the SQL with the table name and mapper returned here, and
 * each getRevisionRowMapper call creates a new mapper.
 */
package de.welreren.rs.workspace.dao.jdbc.mysql;

import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.TXFormRevisionRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormRevisionDAO;

public class MySQLTXFormRevisionDAO extends MySQLRevisionDAO<RSTXFormContent> implements TXFormRevisionDAO {
	@Override
	protected String getTable() {
		return "rs_revision_txform";
	}

    @Override
    protected RevisionRowMapper<RSTXFormContent> getRevisionRowMapper() {
        return new TXFormRevisionRowMapper();
    }
}
