/*
 * Adapts the shared revision DAO to RSTXFormContent revisions. Every inherited query, insert,
 * update and lock targets rs_revision_txform, and rows are read with a TXFormRevisionRowMapper
 * created on each call.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.dao.jdbc.RevisionRowMapper;
import de.welreren.rs.workspace.dao.jdbc.TXFormRevisionRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormRevisionDAO;

/**
 * Implementation of the {@link TXFormRevisionDAO} via JDBC to an MSSQL database.
 * 
 */
public class MSSQLTXFormRevisionDAO extends MSSQLRevisionDAO<RSTXFormContent> implements TXFormRevisionDAO
{
    @Override
    protected String getTable()
    {
        return "rs_revision_txform";
    }

    @Override
    protected RevisionRowMapper<RSTXFormContent> getRevisionRowMapper()
    {
        return new TXFormRevisionRowMapper();
    }

}
