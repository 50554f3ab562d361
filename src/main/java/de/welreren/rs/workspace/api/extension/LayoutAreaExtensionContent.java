/*
 * Extension content that carries one resource name, null until set.
 */
package de.welreren.rs.workspace.api.extension;

/**
 * The resource an extension places in a layout area.
 */
public class LayoutAreaExtensionContent extends RSExtensionContent {
    public static final long serialVersionUID = 1L;

    private String resourceName;

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String aResourceName) {
        resourceName = aResourceName;
    }

    /**
     * Fluent setter: it sets the name and returns this, so new
     * LayoutAreaExtensionContent().resourceName("a") yields the object ready to use.
     */
    public LayoutAreaExtensionContent resourceName(String aResourceName) {
        setResourceName(aResourceName);
        return this;
    }
}
