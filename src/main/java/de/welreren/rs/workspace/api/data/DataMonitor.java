package de.welreren.rs.workspace.api.data;

import de.welreren.rs.core.api.RSException;

import java.util.Map;
import java.util.Set;

/**
 * Records that owners still use stored data, so the storage keeps it.
 */
public interface DataMonitor {

    void protractUsage(String aDataLocator, String aOwner) throws RSException;

    void protractUsage(Map<String, Set<String>> aDataLocatorsToOwners) throws RSException;
}
