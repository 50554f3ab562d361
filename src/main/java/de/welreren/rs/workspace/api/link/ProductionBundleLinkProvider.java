package de.welreren.rs.workspace.api.link;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundleLink;

import org.springframework.security.access.annotation.Secured;

/**
 * Provides read-only access to production bundle links.
 */
public interface ProductionBundleLinkProvider {

    /**
     * Returns the production bundle link with the given name.
     *
     * @param aName name of the production bundle link
     * @return the production bundle link, or null if not found
     * @throws RSException if a failure occurs
     */
    @Secured("ROLE_RS_PRODUCTION")
    RSProductionBundleLink getByName(String aName) throws RSException;
}
