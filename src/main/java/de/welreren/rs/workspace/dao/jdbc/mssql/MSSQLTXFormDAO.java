/*
 * Ties the generic workspace-object DAO to SQL Server storage of RSTXForm objects by naming the
 * rs_txform table and supplying a new TXFormRowMapper for each read.
 */
package de.welreren.rs.workspace.dao.jdbc.mssql;

import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.dao.jdbc.TXFormRowMapper;
import de.welreren.rs.workspace.dao.jdbc.WorkspaceObjectRowMapper;
import de.welreren.rs.workspace.service.txform.TXFormDAO;

/**
 * Implementation of the {@link TXFormDAO} via JDBC to an MSSQL database.
 * 
 */
public class MSSQLTXFormDAO extends MSSQLWorkspaceObjectDAO<RSTXForm> implements TXFormDAO
{
    @Override
    protected String getTable()
    {
        return "rs_txform";
    }

    @Override
    protected WorkspaceObjectRowMapper<RSTXForm> getRowMapper()
    {
        return new TXFormRowMapper();
    }

}
