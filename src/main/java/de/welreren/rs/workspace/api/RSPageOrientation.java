package de.welreren.rs.workspace.api;

/**
 * Ausrichtung einer Seite.
 */
public enum RSPageOrientation {
   /**
    * Has no unset value, unlike RSFoldType.DEFAULT.
    */
   LANDSCAPE,
   PORTRAIT
}
