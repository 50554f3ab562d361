package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * <p>
 * Ein logisches <b>Supplement Material</b>.
 * </p>
 */
public class RSLogicalSupplementMaterial extends RSWorkspaceMaterial implements RSLogicalMaterial, Serializable {

   /**
    * Adds no fields of its own; only the type marks the logical kind.
    */
   public static final long serialVersionUID = 1L;
}
