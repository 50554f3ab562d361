package de.welreren.rs.workspace.api.extension;

/**
 * Physical supplements an extension adds.
 */
public class PhysicalSupplementExtensionContent extends SupplementExtensionContent {
    public static final long serialVersionUID = 1L;
}
