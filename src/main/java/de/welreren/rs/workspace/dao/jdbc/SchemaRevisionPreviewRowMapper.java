/*
 * Maps one JDBC row onto an RSSchemaRevisionPreview. After the base mapper runs, the
 * schemarevision, rsjob and previewdata columns are read as trimmed strings and status is read as
 * an enum. The serialized properties column is then turned into RSProperties, following the same
 * steps as RevisionRowMapper but without phase or content.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Row Mapper for RSSchemaRevisionPreview Object
 *
 */
public class SchemaRevisionPreviewRowMapper extends RSEntityRowMapper<RSSchemaRevisionPreview> {

    @Override
    protected RSSchemaRevisionPreview createInstance(ResultSet aResultSet) throws SQLException {
        return new RSSchemaRevisionPreview();
    }


    @Override
    public RSSchemaRevisionPreview mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSSchemaRevisionPreview entry = super.mapRow(aResultSet, aRow);

        // String columns
        String schemaRevision = aResultSet.getString("schemarevision") == null ? null : aResultSet.getString("schemarevision").trim();
        String rsJob = aResultSet.getString("rsjob") == null ? null : aResultSet.getString("rsjob").trim();
        // Preview data is trimmed like the other strings, so any leading or trailing whitespace in
        // the stored text is lost.
        String previewData = aResultSet.getString("previewdata") == null ? null : aResultSet.getString("previewdata").trim();

        // Status is trimmed and resolved with valueOf, and null stays null. An unknown name throws
        // IllegalArgumentException, which leaves mapRow uncaught.
        RSSchemaRevisionPreviewStatus status = aResultSet.getString("status") == null ? null : RSSchemaRevisionPreviewStatus.valueOf(aResultSet.getString("status").trim());

        entry.setSchemaRevision(schemaRevision);
        entry.setRsJob(rsJob);
        entry.setPreviewData(previewData);
        entry.setStatus(status);

        // properties
        try {
            // more complex object(s)
            Object value = AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
            // A Map result is copied into a new RSProperties; otherwise the value is cast,
            // including null. A wrong type ends as the SQLException below.
            if (value instanceof Map) {
                // legacy: plain map of properties
                @SuppressWarnings("unchecked")
                Map<String, String> legacy = (Map<String, String>) value;
                RSProperties p = new RSProperties();
                p.putAll(legacy);
                entry.setProperties(p);
            }
            else {
                entry.setProperties((RSProperties) value);
            }
        }
        catch (Throwable t) {
            throw new SQLException("can not read properties", t);
        }

        return entry;
    }
}
