/*
 * Abstract serializable base that the resource content classes extend; it adds only a
 * serialVersionUID.
 */
package de.welreren.rs.workspace.api.resource;

import java.io.Serializable;

/**
 * Resource content basis class
 */
public abstract class RSResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;

}
