/*
 * Enum of two whitespace locations, TOP and BOTTOM, without behavior.
 */
package de.welreren.rs.workspace.api;

public enum RSWhiteSpaceLocation
{
  TOP, 
  BOTTOM
}
