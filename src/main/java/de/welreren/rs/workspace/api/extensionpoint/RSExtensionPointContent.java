package de.welreren.rs.workspace.api.extensionpoint;

import java.io.Serializable;

/**
 * The content of an extension point.
 *
 */
public class RSExtensionPointContent implements Serializable {
    /**
     * Changing this value stops instances serialized under the old value from deserializing.
     */
    public static final long serialVersionUID = 1L;

    /* Constructors */

    public RSExtensionPointContent() {
    }
}
