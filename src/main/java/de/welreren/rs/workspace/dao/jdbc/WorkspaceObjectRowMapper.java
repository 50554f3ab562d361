/*
 * Fills the columns shared by workspace objects for any subclass type T. After the base mapper
 * runs, it sets the trimmed workspace, name and description strings, the lifecycle phase enum and
 * a serialized properties map. Concrete subclasses such as SchemaRowMapper and TXFormRowMapper add
 * only createInstance.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * General Row Mapper for RSWorkspaceObject
 *
 */
public abstract class WorkspaceObjectRowMapper<T extends RSWorkspaceObject> extends RSEntityRowMapper<T> {

    /**
     * Read name, description, lifecycle phase etc. from aResultSet
     */
    @SuppressWarnings("unchecked")
    @Override
    public T mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        T entry = super.mapRow(aResultSet, aRow);

        // String columns
        String workspace = aResultSet.getString("workspace") == null ? null : aResultSet.getString("workspace").trim();
        String name = aResultSet.getString("name") == null ? null : aResultSet.getString("name").trim();
        String description = aResultSet.getString("description") == null ? null : aResultSet.getString("description").trim();

        // lifecycle-phase
        RSLifecyclePhase phase = aResultSet.getString("phase") == null ? null : RSLifecyclePhase.valueOf(aResultSet.getString("phase").trim());

        entry.setPhase(phase);
        entry.setWorkspace(workspace);
        entry.setName(name);
        entry.setDescription(description);

        // properties
        try {
            // Properties are read as a plain Map, with no conversion to RSProperties. The cast
            // checks only Map at run time, so a null value passes through, and any failure becomes
            // SQLException with the original as cause.
            Map<String, String> properties = (Map<String, String>) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
            entry.setProperties(properties);
        }
        catch (Throwable t) {
            throw new SQLException("can not read properties", t);
        }

        return entry;
    }
}
