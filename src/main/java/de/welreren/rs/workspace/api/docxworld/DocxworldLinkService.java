/*
 * Stores and looks up RSDocxworldLink records: create and update return the stored link, single
 * links are fetched by ID or contract, and lists by schema, bundle, workspace or all at once.
 * Every method may throw RSException, which is also the only way getExclusiveLock, returning
 * nothing, can report failure.
 */
package de.welreren.rs.workspace.api.docxworld;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSDocxworldLink;

import java.util.List;

/**
 * Links of docxworld contracts to production bundles.
 */
public interface DocxworldLinkService {

    RSDocxworldLink create(RSDocxworldLink aDocxworldLink) throws RSException;

    RSDocxworldLink update(RSDocxworldLink aDocxworldLink) throws RSException;

    void delete(String aId) throws RSException;

    RSDocxworldLink getByID(String aId) throws RSException;

    RSDocxworldLink getByContract(String aContract) throws RSException;

    List<RSDocxworldLink> getBySchema(String aSchemaId) throws RSException;

    List<RSDocxworldLink> getByBundle(String aBundleId) throws RSException;

    List<RSDocxworldLink> getByWorkspace(String aWorkspaceId) throws RSException;

    List<RSDocxworldLink> getAll() throws RSException;

    void getExclusiveLock() throws RSException;
}
