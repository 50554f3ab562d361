package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.util.List;

/**
 * Content that holds resources by name (schema and library contents).
 */
public interface ResourceContainer {

    List<RSResource<? extends RSResourceContent>> getResources();

    RSResource<? extends RSResourceContent> getResource(String aName);

    void setResources(List<RSResource<? extends RSResourceContent>> aResources);
}
