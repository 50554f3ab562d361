/*
 * Supplies a DataReader<T> for a workspace object; ResourcesImportWorker passes null here.
 */
package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspaceObject;

public interface DataReaderFactory<T> {

    DataReader<T> getReader(RSWorkspaceObject aWSObject) throws RSException;
}
