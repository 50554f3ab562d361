/*
 * Keeps the value of a variable resource in one string field, which stays null until set.
 */
package de.welreren.rs.workspace.api.resource;

/**
 * A variable resource: its value.
 */
public class VariableResourceContent extends RSResourceContent {
    public static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        value = aValue;
    }

    /**
     * Fluent form of setValue: it stores the value and returns this same object, so further calls
     * can chain.
     */
    public VariableResourceContent value(String aValue) {
        setValue(aValue);
        return this;
    }
}
