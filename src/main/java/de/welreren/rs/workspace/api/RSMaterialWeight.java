/*
 * A serializable holder for a material's weight, kept as a string and never parsed. value(String)
 * sets it and returns this for chaining.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * The weight of a material, as written.
 */
public class RSMaterialWeight implements Serializable {
    public static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        value = aValue;
    }

    public RSMaterialWeight value(String aValue) {
        setValue(aValue);
        return this;
    }
}
