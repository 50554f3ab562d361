/*
 * An entity bean that ties a docxworld contract to a schema and its production bundle, with a
 * description and free string properties. Each text field has a setter and a fluent twin that
 * calls the setter and returns this, so a link can be built in one chain, e.g. new
 * RSDocxworldLink().contract(c).schema(s).bundle(b).
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Links a docxworld contract to the production bundle of a schema.
 */
public class RSDocxworldLink extends RSEntity implements Serializable {
    public static final long serialVersionUID = 1L;

    private String contract;
    private String schema;
    private String bundle;
    private String description;
    private Map<String, String> properties;

    public String getContract() {
        return contract;
    }

    public void setContract(String aContract) {
        contract = aContract;
    }

    /**
     * A fluent form of setContract. Returning this is what lets the calls be chained.
     */
    public RSDocxworldLink contract(String aContract) {
        setContract(aContract);
        return this;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String aSchema) {
        schema = aSchema;
    }

    public RSDocxworldLink schema(String aSchema) {
        setSchema(aSchema);
        return this;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String aBundle) {
        bundle = aBundle;
    }

    public RSDocxworldLink bundle(String aBundle) {
        setBundle(aBundle);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public RSDocxworldLink description(String aDescription) {
        setDescription(aDescription);
        return this;
    }

    /**
     * Creates an empty HashMap on first read and keeps it, so the result is never null and edits
     * to it change this link. Unlike the text fields, it has no fluent setter.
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
