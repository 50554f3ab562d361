package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;

import java.io.File;
import java.util.Properties;

/**
 * Stores files for a workspace object and gives back their locators.
 */
public interface DataWriter {

    String submit(File aFile, Properties aProperties) throws RSException;

    String submit(File aFile, String aName, Properties aProperties) throws RSException;

    File getTempDir();
}
