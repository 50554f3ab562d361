/*
 * Turns one JDBC result-set row into an RSProtocolRecord. super.mapRow supplies the base record,
 * then the protocol columns are added, each trimmed, and the properties blob is deserialized
 * through AbstractJdbcDAO. The scope comes from the constructor when one was given, otherwise from
 * each row.
 */
package de.welreren.rs.protocol.dao.jdbc;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.protocol.api.RSProtocolRecord;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads protocol records. A mapper made with a scope reads a dedicated table, which has no scope
 * column; one made with null reads the scope of each row from the shared table.
 */
public class ProtocolRowMapper extends RSEntityRowMapper<RSProtocolRecord> {

    /**
     * Fixed for the life of the mapper; when it is null, each row supplies its own scope.
     */
    private final String scope;

    public ProtocolRowMapper(String aScope) {
        scope = aScope;
    }

    @Override
    protected RSProtocolRecord createInstance(ResultSet aResultSet) throws SQLException {
        return new RSProtocolRecord();
    }

    @Override
    public RSProtocolRecord mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSProtocolRecord record = super.mapRow(aResultSet, aRow);
        // A non-null constructor scope takes priority, and no scope column is read in that case.
        record.setScope(scope != null ? scope : trim(aResultSet.getString("scope")));
        record.setWorkspace(trim(aResultSet.getString("workspace")));
        record.setObject(trim(aResultSet.getString("object")));
        record.setActor(trim(aResultSet.getString("actor")));
        record.setAction(trim(aResultSet.getString("actn")));
        record.setMessage(trim(aResultSet.getString("message")));
        // Any failure while deserializing, including a bad cast to RSProperties, is rethrown as
        // SQLException, so callers only have to handle one checked exception type.
        try {
            record.setProperties((RSProperties) AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties")));
        } catch (Throwable t) {
            throw new SQLException("can not read properties", t);
        }
        return record;
    }

    /**
     * Null-safe trim: a NULL column stays null instead of throwing, and surrounding spaces are
     * dropped.
     */
    private static String trim(String aValue) {
        return aValue == null ? null : aValue.trim();
    }
}
