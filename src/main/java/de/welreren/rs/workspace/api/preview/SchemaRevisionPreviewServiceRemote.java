package de.welreren.rs.workspace.api.preview;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;

import java.util.List;

/**
 * View model for creating preview representations and managing their life cycle.
 */
public interface SchemaRevisionPreviewServiceRemote {

    /**
     * Creates a preview for the supplied schema revision.
     *
     * @param aSchemaRevisionId id of the schema revision to derive the preview from
     * @param aName name of the preview
     * @return newly created preview
     * @throws RSException if the preview cannot be produced
     */
    RSEntityRemote<RSSchemaRevisionPreview> createSchemaRevisionPreview(String aSchemaRevisionId, String aName) throws RSException;

    /**
     * Creates a preview for the supplied production bundle.
     *
     * @param aBundleId id of the production bundle to derive the preview from
     * @param aName name of the preview
     * @return newly created preview
     * @throws RSException if the preview cannot be produced
     */
    RSEntityRemote<RSSchemaRevisionPreview> createProductionBundlePreview(String aBundleId, String aName) throws RSException;

    /**
     * Returns a preview identified by its id.
     *
     * @param aId preview id
     * @return found preview or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSSchemaRevisionPreview> getByID(String aId) throws RSException;

    /**
     * Returns all previews linked to the given schema revision id.
     *
     * @param aSchemaRevisionId schema revision id
     * @return list of previews
     * @throws RSException if the list cannot be assembled
     */
    RSEntityRemote<List<RSSchemaRevisionPreview>> getBySchemaRevision(String aSchemaRevisionId) throws RSException;

}
