/*
 * Offers the same calls as DocxworldLinkService, but each result is wrapped in RSEntityRemote, a
 * list as one wrapped List. getByBundle, getAll and getExclusiveLock have no counterpart here, and
 * delete returns nothing.
 */
package de.welreren.rs.workspace.api.docxworld;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSDocxworldLink;

import java.util.List;

public interface DocxworldLinkServiceRemote {

    RSEntityRemote<RSDocxworldLink> create(RSDocxworldLink aDocxworldLink) throws RSException;

    RSEntityRemote<RSDocxworldLink> update(RSDocxworldLink aDocxworldLink) throws RSException;

    void delete(String aId) throws RSException;

    RSEntityRemote<RSDocxworldLink> getByID(String aId) throws RSException;

    RSEntityRemote<RSDocxworldLink> getByContract(String aContract) throws RSException;

    RSEntityRemote<List<RSDocxworldLink>> getBySchema(String aSchemaId) throws RSException;

    RSEntityRemote<List<RSDocxworldLink>> getByWorkspace(String aWorkspaceId) throws RSException;
}
