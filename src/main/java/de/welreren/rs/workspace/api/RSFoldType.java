package de.welreren.rs.workspace.api;

/**
 * Faltungsinformationen eines physischen Supplement-Materials.
 */
public enum RSFoldType {
   /** Der Falzungstyp wurde noch nicht uebergeben */
   DEFAULT,
   /** Faltbarkeit = ja */
   FOLDABLE,
   /** Faltbarkeit = nein */
   NOT_FOLDABLE,
   /** Bereits gefaltet */
   FOLDED
}
