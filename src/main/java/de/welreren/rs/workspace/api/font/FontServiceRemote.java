/*
 * Remote-facing font lookups by ID or by workspace, each returning its RSFont result wrapped in
 * RSEntityRemote and declaring RSException.
 */
package de.welreren.rs.workspace.api.font;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSFont;

import java.util.List;

public interface FontServiceRemote {
    RSEntityRemote<RSFont> getByID(String aID) throws RSException;

    RSEntityRemote<List<RSFont>> getByWorkspace(String aWorkspaceID) throws RSException;
}
