package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Ein logisches <b>Material</b>, d.h. ein <em>fachlogischer</em> Blick auf das Material.
 */
public interface RSLogicalMaterial extends RSMaterial, Serializable {
   /**
    * Adds no members to RSMaterial; only the type marks the logical view.
    */
   public static final long serialVersionUID = 1L;
}
