/*
 * Serializable workspace object that adds no state beyond what RSWorkspaceObject provides.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * TXForm
 */
public class RSTXForm extends RSWorkspaceObject implements Serializable
{
  public static final long serialVersionUID = 1;  
  
}
