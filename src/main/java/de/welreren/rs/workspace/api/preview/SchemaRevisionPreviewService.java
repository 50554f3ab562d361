package de.welreren.rs.workspace.api.preview;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;

import java.util.List;

/**
 * Service interface to manage schema revision previews.
 */
public interface SchemaRevisionPreviewService {

    /**
     * Creates a preview for a given schema revision.
     *
     * @param aSchemaRevisionId id of the schema revision
     * @param aName name of the preview
     * @return newly created schema revision preview
     * @throws RSException if a failure occurs
     */
    RSSchemaRevisionPreview createSchemaRevisionPreview(String aSchemaRevisionId, String aName) throws RSException;

    /**
     * Creates a preview for a given production bundle.
     *
     * @param aBundleId id of the production bundle
     * @param aName name of the preview
     * @return newly created schema revision preview
     * @throws RSException if a failure occurs
     */
    RSSchemaRevisionPreview createProductionBundlePreview(String aBundleId, String aName) throws RSException;

    /**
     * Returns the schema revision preview for the given id.
     *
     * @param aId schema revision preview id
     * @return requested schema revision preview or null
     * @throws RSException if a failure occurs
     */
    RSSchemaRevisionPreview getByID(String aId) throws RSException;

    /**
     * Returns all schema revision previews for the given schema revision.
     *
     * @param aSchemaRevisionId schema revision id
     * @return list of schema revision previews
     * @throws RSException if a failure occurs
     */
    List<RSSchemaRevisionPreview> getBySchemaRevision(String aSchemaRevisionId) throws RSException;

    /**
     * Updates a schema revision preview.
     *
     * @param aPreview schema revision preview to update
     * @return updated preview
     * @throws RSException if a failure occurs
     */
    RSSchemaRevisionPreview update(RSSchemaRevisionPreview aPreview) throws RSException;

    /**
     * Deletes the schema revision preview with the given id.
     *
     * @param aId id of the schema revision preview
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;
}
