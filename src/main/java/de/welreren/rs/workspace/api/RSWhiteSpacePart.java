/*
 * A serializable bean holding the name and description of one part of a whitespace. Each field has
 * a plain setter and a fluent twin that returns this for chained building.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * A named part of a whitespace.
 */
public class RSWhiteSpacePart implements Serializable {
    public static final long serialVersionUID = 1L;

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    /**
     * Delegates to setName, then returns this so description(...) can follow in the same chain.
     */
    public RSWhiteSpacePart name(String aName) {
        setName(aName);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public RSWhiteSpacePart description(String aDescription) {
        setDescription(aDescription);
        return this;
    }
}
