package de.welreren.rs.workspace.dao.jdbc;

import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormTestData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Row Mapper for Revision Object
 * </p>
 * Revision within a workspace for a certain state within the globale lifecycle
 *
 */
public class TXFormRevisionRowMapper extends RevisionRowMapper<RSTXFormContent> {

    @Override
    protected RSRevision<RSTXFormContent> createInstance(ResultSet aResultSet) throws SQLException {
        return new RSRevision<RSTXFormContent>();
    }

    @Override
    public RSRevision<RSTXFormContent> mapRow(ResultSet aResultSet, int aRow) throws SQLException {
        RSRevision<RSTXFormContent> entry = super.mapRow(aResultSet, aRow);

        // Both migrations run only when content exists. A null list from either getter would throw
        // inside the loops.
        if (entry.getContent() != null) {
            // Migration of old TXFormTestData fields to properties
            List<TXFormTestData> migratedTestData = new ArrayList<>();
            // Iterating the unsorted list keeps the stored order in the migrated list.
            for (TXFormTestData next : entry.getContent().getTestDataUnsorted()) {
                migratedTestData.add(TXFormTestData.migrateFieldsToProperties(next));
            }

            // The migrated list fully replaces the previous test data.
            entry.getContent().setTestData(migratedTestData);

            // Migration of the length fields of the TXForm pages
            List<RSTXFormPage> migratedTxformPages = new ArrayList<>();
            // Each page is replaced by its migrated copy, and the order is kept.
            for (RSTXFormPage next : entry.getContent().getTxformPages()) {
                migratedTxformPages.add(RSTXFormPage.migrateLengthFields(next));
            }

            entry.getContent().setTxformPages(migratedTxformPages);
        }

        return entry;
    }
}
