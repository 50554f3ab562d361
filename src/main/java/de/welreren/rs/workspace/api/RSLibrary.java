package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Eine Bibliothek als Objekt des Workspace.
 */
public class RSLibrary extends RSWorkspaceObject implements Serializable {
   /**
    * No state beyond RSWorkspaceObject; only the type marks a library.
    */
   public static final long serialVersionUID = 1L;

}
