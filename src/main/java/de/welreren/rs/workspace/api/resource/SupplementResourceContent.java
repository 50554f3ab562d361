/*
 * Abstract base for the logical and physical supplement content classes; it adds only a
 * serialVersionUID.
 */
package de.welreren.rs.workspace.api.resource;

import java.io.Serializable;

/**
 * tablular up logisch/physikalisch
 */
public abstract class SupplementResourceContent extends RSResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
}
