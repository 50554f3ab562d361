package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;

import java.io.File;

/**
 * Reads stored data by its locator: the item that describes it, or the data as a file.
 */
public interface DataReader<T> {

    File getFile(String aLocator) throws RSException;

    T getItem(String aLocator) throws RSException;
}
