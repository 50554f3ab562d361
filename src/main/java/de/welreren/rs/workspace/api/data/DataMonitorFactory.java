/*
 * Declares how a DataMonitor is obtained for a given workspace object; creation may throw
 * RSException.
 */
package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

public interface DataMonitorFactory {

    DataMonitor createMonitor(RSWorkspaceObject aWSObject) throws RSException;
}
