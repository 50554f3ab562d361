package de.welreren.rs.workspace.api.extensionpoint;

/**
 * An extension point for a physical supplement.
 * 
 */
public class PhysicalSupplementExtensionPointContent extends RSExtensionPointContent {
    /**
     * Adds no state of its own beyond the base content.
     */
    public static final long serialVersionUID = 1L;
}
