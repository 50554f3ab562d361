/*
 * The base entity for things stored in a workspace. It carries a name, a description, the owning
 * workspace, a lifecycle phase and free string properties, and it implements RSLifecycleEntity.
 * Subclasses such as RSWorkspaceMaterial add their own fields on top.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object that lives in a workspace (schema, form, library, font, material): name, description, workspace, lifecycle phase and properties.
 */
public class RSWorkspaceObject extends RSEntity implements RSLifecycleEntity, Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * The workspace is held as a plain string, not as an RSWorkspace object.
     */
    private String workspace;
    private RSLifecyclePhase phase;
    private Map<String, String> properties;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String aWorkspace) {
        workspace = aWorkspace;
    }

    public RSLifecyclePhase getPhase() {
        return phase;
    }

    public void setPhase(RSLifecyclePhase aPhase) {
        phase = aPhase;
    }

    /**
     * Lazily creates and keeps an empty HashMap, so the result is never null and callers can add
     * properties in place. After setProperties(null), the next read starts a fresh map.
     */
    public Map<String, String> getProperties() {
        if (properties == null) {
            properties = new HashMap<String, String>();
        }
        return properties;
    }

    public void setProperties(Map<String, String> aProperties) {
        properties = aProperties;
    }
}
