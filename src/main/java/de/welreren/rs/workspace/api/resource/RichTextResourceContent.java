/*
 * Keeps the text of a rich text resource in one string field, which stays null until set.
 */
package de.welreren.rs.workspace.api.resource;

/**
 * A rich text resource: its text.
 */
public class RichTextResourceContent extends RSResourceContent {
    public static final long serialVersionUID = 1L;

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        value = aValue;
    }

    /**
     * Same as setValue but returns this, so creating and filling chain in one expression, e.g. new
     * RichTextResourceContent().value(text).
     */
    public RichTextResourceContent value(String aValue) {
        setValue(aValue);
        return this;
    }
}
