/*
 * Maps one JDBC row onto an RSWorkspace by setting the trimmed name and deserializing the
 * properties column into a string map.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSWorkspace;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Row Mapper for RSWorkspace Object
 *
 */
public class WorkspaceRowMapper extends RSEntityRowMapper<RSWorkspace> {

    @Override
    protected RSWorkspace createInstance(ResultSet aResultSet) throws SQLException {
        return new RSWorkspace();
    }


    @SuppressWarnings("unchecked")
    @Override
    public RSWorkspace mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSWorkspace entry = super.mapRow(aResultSet, aRow);
        // A null name column stays null; otherwise surrounding whitespace is removed.
        String name = aResultSet.getString("name") == null ? null : aResultSet.getString("name").trim();
        entry.setName(name);

        // properties
        try {
            // The cast checks only Map at run time, so a null value becomes null properties. Any
            // error becomes SQLException with the original as cause.
            Map<String, String> properties = (Map<String, String>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
            entry.setProperties(properties);
        }
        catch (Throwable t) {
            throw new SQLException("can not read properties", t);
        }

        return entry;
    }
}
