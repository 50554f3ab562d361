/*
 * An entity bean for a named link from a schema to its production bundle, with a description and
 * free string properties. Each text field has a plain setter and a fluent twin that delegates to
 * it and returns this, e.g. new RSProductionBundleLink().name(n).schema(s).bundle(b).
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A named link to the production bundle of a schema.
 */
public class RSProductionBundleLink extends RSEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private String schema;
    private String bundle;
    private String description;
    private Map<String, String> properties;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    /**
     * Goes through setName, so any change to the setter also applies to chained calls.
     */
    public RSProductionBundleLink name(String aName) {
        setName(aName);
        return this;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String aSchema) {
        schema = aSchema;
    }

    public RSProductionBundleLink schema(String aSchema) {
        setSchema(aSchema);
        return this;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String aBundle) {
        bundle = aBundle;
    }

    public RSProductionBundleLink bundle(String aBundle) {
        setBundle(aBundle);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public RSProductionBundleLink description(String aDescription) {
        setDescription(aDescription);
        return this;
    }

    /**
     * Lazy: an empty HashMap is created on first read and kept, so callers never see null and can
     * add entries directly. The map has no fluent setter.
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
