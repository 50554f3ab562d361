/*
 * Creates, for a workspace object, a DataWriter that stores files and returns their locators.
 */
package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

public interface DataWriterFactory {

    DataWriter createWriter(RSWorkspaceObject aWSObject) throws RSException;
}
