package de.welreren.rs.workspace.api.preview;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSResourcePreview;

/**
 * Lifecycle management for resource preview records.
 */
public interface ResourcePreviewService {

    /**
     * Returns a resource preview by id.
     *
     * @param aId preview id
     * @return resource preview or null
     * @throws RSException if a failure occurs
     */
    RSResourcePreview getByID(String aId) throws RSException;

    /**
     * Returns a resource preview for a schema revision and name.
     *
     * @param aSchemaRevisionId schema revision id
     * @param aName name of the resource
     * @return resource preview or null
     * @throws RSException if a failure occurs
     */
    RSResourcePreview getByName(String aSchemaRevisionId, String aName) throws RSException;

    /**
     * Deletes a resource preview.
     *
     * @param aId preview id
     * @throws RSException if a failure occurs
     */
    void delete(String aId) throws RSException;
}
