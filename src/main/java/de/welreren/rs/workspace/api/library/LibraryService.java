/*
 * Library service over RSLibrary objects that adds to WorkspaceObjectService a query by workspace
 * and a set of lifecycle phases, a phase switch by library ID, and a no-argument exclusive lock
 * call.
 */
package de.welreren.rs.workspace.api.library;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.service.WorkspaceObjectService;

import java.util.List;
import java.util.Set;

public interface LibraryService extends WorkspaceObjectService<RSLibrary> {
    List<RSLibrary> getByWorkspaceAndPhases(String aWorkspaceID, Set<RSLifecyclePhase> aPhases) throws RSException;

    RSLibrary switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException;

    void getExclusiveLock() throws RSException;
}
