/*
 * Maps one JDBC row onto an RSRevision by filling the object returned by the base mapper with
 * trimmed string columns, the status and phase enums, a properties object and a content object.
 * Properties always go through AbstractJdbcDAO.fromByteArray. Content goes through this class's
 * own fromByteArray, which renames one old class during deserialization while the static
 * MIGRATION_ALLOWED flag is set.
 */
package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.dao.jdbc.AbstractJdbcDAO;
import de.welreren.rs.core.dao.jdbc.RSEntityRowMapper;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionContent;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Row Mapper for Revision Object
 *
 * @param <T> Content Type
 */
public class RevisionRowMapper<T extends RSRevisionContent> extends RSEntityRowMapper<RSRevision<T>> {

    /**
     * migration allowed?
     */
    public static boolean MIGRATION_ALLOWED = false;


    @Override
    protected RSRevision<T> createInstance(ResultSet aResultSet) throws SQLException {
        return new RSRevision<T>();
    }


    @Override
    public RSRevision<T> mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSRevision<T> entry = super.mapRow(aResultSet, aRow);

        // String columns
        String descriptor = aResultSet.getString("descriptor") == null ? null : aResultSet.getString("descriptor").trim();
        // Each string column is read twice, once for the null test and once to trim it. Null stays
        // null, and "1.0  " becomes "1.0".
        String version = aResultSet.getString("version") == null ? null : aResultSet.getString("version").trim();
        String description = aResultSet.getString("description") == null ? null : aResultSet.getString("description").trim();

        // status, lifecycle-phase
        RSRevisionStatus status = aResultSet.getString("status") == null ? null : RSRevisionStatus.valueOf(aResultSet.getString("status").trim());
        // Like status, phase is trimmed before valueOf. A name that matches no constant throws
        // IllegalArgumentException, and no catch here turns it into SQLException.
        RSLifecyclePhase phase = aResultSet.getString("phase") == null ? null : RSLifecyclePhase.valueOf(aResultSet.getString("phase").trim());

        entry.setPhase(phase);
        entry.setDescriptor(descriptor);
        entry.setVersion(version);
        entry.setDescription(description);
        entry.setStatus(status);

        // properties
        try {
            // more complex object(s)
            Object value = AbstractJdbcDAO.fromByteArray(aResultSet.getBytes("properties"));
            // A Map result is copied into a new RSProperties with putAll; any other result is
            // cast. A null value passes through as null properties, and a wrong type raises
            // ClassCastException, which is reported below.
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
            // Every Throwable, including ClassCastException and class-loading errors, is rewrapped
            // with the original as its cause.
            throw new SQLException("can not read properties", t);
        }

        // content
        try {
            // Content is the only value here that uses the local fromByteArray, so only content is
            // affected by MIGRATION_ALLOWED. The cast to T is not checked at run time.
            @SuppressWarnings("unchecked")
            T content = (T) fromByteArray(aResultSet.getBytes("content"));
            entry.setContent(content);
        }
        catch (Throwable t) {
            throw new SQLException("can not read content", t.getMessage(), t);
        }

        return entry;
    }


    /**
     * When MIGRATION_ALLOWED is off, the call is delegated unchanged. Otherwise the bytes are read
     * with an ObjectInputStream that remaps class descriptors, and null input gives null.
     */
    public static <T> T fromByteArray(byte[] aSource) throws IOException, ClassNotFoundException {
        if (!MIGRATION_ALLOWED)
            return AbstractJdbcDAO.fromByteArray(aSource);

        // CODE FOR UPGRADING (!!!)
        // maps the old material class name onto RSWorkspaceMaterial
        Object result = null;
        if (aSource != null) {
            result = new ObjectInputStream(new ByteArrayInputStream(aSource)) {
                @Override
                protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                    ObjectStreamClass desc = super.readClassDescriptor();
                    // A stream that names de.welreren.rs.workspace.api.RSMaterial is read with the
                    // local descriptor of RSWorkspaceMaterial, so those objects come back as
                    // RSWorkspaceMaterial. Every other descriptor is returned untouched.
                    if (desc.getName().equals("de.welreren.rs.workspace.api.RSMaterial"))
                        return ObjectStreamClass.lookup(RSWorkspaceMaterial.class);

                    return desc;
                }
            }.readObject();
        }

        @SuppressWarnings("unchecked")
        T res = (T) result;
        return res;
    }
}
