package de.welreren.rs.workspace.api.preview;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSResourcePreview;

import java.util.List;

/**
 * View layer service for resource previews.
 */
public interface ResourcePreviewServiceRemote {

    /**
     * Returns a resource preview by its id.
     *
     * @param aId preview id
     * @return remote entity or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSResourcePreview> getByID(String aId) throws RSException;

    /**
     * Returns a resource preview for a schema revision and name.
     *
     * @param aSchemaRevisionId schema revision id
     * @param aName name of the resource
     * @return remote entity or null
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<RSResourcePreview> getByName(String aSchemaRevisionId, String aName) throws RSException;

    /**
     * Returns all resource previews for the given schema revision.
     *
     * @param aSchemaRevisionId schema revision id
     * @return remote entities
     * @throws RSException if a failure occurs
     */
    RSEntityRemote<List<RSResourcePreview>> getAllByRevision(String aSchemaRevisionId) throws RSException;
}
