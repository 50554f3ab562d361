package de.welreren.rs.workspace.api.production;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundle;

import org.springframework.security.access.annotation.Secured;

/**
 * Read-only access to production bundles, optionally including their
 * resources.
 */
public interface ProductionBundleProvider {

    /**
     * Returns the production bundle with the given id.
     *
     * @param aId id of the production bundle
     * @return production bundle or null
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSProductionBundle getByID(String aId) throws RSException;

    /**
     * Returns the currently productive bundle for the given schema.
     *
     * @param aProductionSchemaId id of the schema
     * @return productive production bundle or null
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSProductionBundle getProductiveBySchema(String aProductionSchemaId) throws RSException;

    /**
     * Fetches a bundle including all resources.
     *
     * @param aId bundle id
     * @return bundle with resources
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSEntityRemote<RSProductionBundle> getWithReferencesByID(String aId) throws RSException;

    /**
     * Fetches the productive bundle of a schema with all resources.
     *
     * @param aProductionSchemaId id of the schema
     * @return bundle with resources
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSEntityRemote<RSProductionBundle> getWithReferencesProductiveBySchema(String aProductionSchemaId) throws RSException;

    /**
     * Fetches the test bundle of a schema with all resources.
     *
     * @param aProductionSchemaId id of the schema
     * @return bundle with resources
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSEntityRemote<RSProductionBundle> getWithReferencesTestBySchema(String aProductionSchemaId) throws RSException;
}
