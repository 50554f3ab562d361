/*
 * Remote-facing library operations for create, update, lookup by ID or workspace, lifecycle phase
 * switch and activation, each returning its RSLibrary or list of them wrapped in RSEntityRemote.
 * Unlike LibraryService, the workspace query takes no phase set.
 */
package de.welreren.rs.workspace.api.library;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;

import java.util.List;

public interface LibraryServiceRemote {
    RSEntityRemote<RSLibrary> create(RSLibrary aLibrary) throws RSException;

    RSEntityRemote<RSLibrary> update(RSLibrary aLibrary) throws RSException;

    RSEntityRemote<RSLibrary> getByID(String aLibraryID) throws RSException;

    RSEntityRemote<List<RSLibrary>> getByWorkspace(String aWorkspaceID) throws RSException;

    RSEntityRemote<RSLibrary> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException;

    RSEntityRemote<RSLibrary> activate(String aID) throws RSException;

    RSEntityRemote<RSLibrary> deactivate(String aID) throws RSException;
}
