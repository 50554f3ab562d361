/*
 * An entity bean for a workspace: a display name plus free string properties. The id is held by
 * RSEntity.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A workspace: its id is its path, the name is shown.
 */
public class RSWorkspace extends RSEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private Map<String, String> properties;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    /**
     * Never null: creates an empty HashMap on the first call and keeps it, so entries put into the
     * returned map are stored on the workspace.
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
