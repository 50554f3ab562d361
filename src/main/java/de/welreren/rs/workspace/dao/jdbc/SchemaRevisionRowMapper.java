package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row Mapper for Revision Object
 * <p>
 * Revision within a workspace for a certain state within the globale lifecycle
 *
 */
public class SchemaRevisionRowMapper extends RevisionRowMapper<RSSchemaContent> {

    @Override
    protected RSRevision<RSSchemaContent> createInstance(ResultSet aResultSet) throws SQLException {
        return new RSRevision<RSSchemaContent>();
    }


    @Override
    public RSRevision<RSSchemaContent> mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        // The parent has already deserialized the content. migrateLists runs only on non-null
        // content, and its result replaces the stored content.
        RSRevision<RSSchemaContent> entry = super.mapRow(aResultSet, aRow);

        // content w/ old list filed names
        if (entry.getContent() != null)
            entry.setContent(RSSchemaContent.migrateLists(entry.getContent()));

        return entry;
    }
}
