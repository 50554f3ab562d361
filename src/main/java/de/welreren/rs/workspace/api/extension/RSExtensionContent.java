package de.welreren.rs.workspace.api.extension;

import java.io.Serializable;

/**
 * The content of an extension; the subclasses say what the extension adds.
 */
public class RSExtensionContent implements Serializable {
    public static final long serialVersionUID = 1L;
}
