package de.welreren.rs.workspace.api.extension;

/**
 * Logical supplements an extension adds.
 */
public class LogicalSupplementExtensionContent extends SupplementExtensionContent {
    public static final long serialVersionUID = 1L;
}
