package de.welreren.rs.workspace.api.docxworld;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSDocxworldLink;

import org.springframework.security.access.annotation.Secured;

/**
 * Looks up the link of a docxworld contract for the production side.
 */
public interface DocxworldLinkProvider {

    @Secured("ROLE_RS_PRODUCTION")
    RSDocxworldLink getByContract(String aContract) throws RSException;
}
