/*
 * A schema workspace object that declares nothing beyond a fixed serialization version.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Schema for Resource Management 
 * 
 */
public class RSSchema extends RSWorkspaceObject implements Serializable {  
    public static final long serialVersionUID = 1L;
    
}
