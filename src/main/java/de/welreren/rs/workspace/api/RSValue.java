/*
 * A serializable pair of a string value and its description. Each has a setter and a fluent twin
 * that returns this, e.g. new RSValue().value(v).description(d).
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * A value with its description.
 */
public class RSValue implements Serializable {
    public static final long serialVersionUID = 1L;

    private String value;
    private String description;

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        value = aValue;
    }

    /**
     * Chains through setValue, so both ways of setting the value behave the same.
     */
    public RSValue value(String aValue) {
        setValue(aValue);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public RSValue description(String aDescription) {
        setDescription(aDescription);
        return this;
    }
}
