/*
 * Resource content that pairs an RSDimension with a resource string. The fluent resource and
 * dimension methods call the setters and return this, so the content can be built in one chained
 * expression. Neither field has a default, so each getter returns null until its value is set.
 */
package de.welreren.rs.workspace.api.resource;

import de.welreren.rs.workspace.api.RSDimension;

import java.io.Serializable;

/**
 * Freiraumkomponente up:
 *  constant whitespace down
 *  dimension/format
 */
public class WhitespaceResourceContent extends RSResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private RSDimension dimension;
	private String resource;
	
	public RSDimension getDimension() {
		return dimension;
	}
	public void setDimension(RSDimension aDimension) {
		dimension = aDimension;
	}
	
	public String getResource() {
		return resource;
	}
	public void setResource(String aResource) {
		resource = aResource;
	}

	public WhitespaceResourceContent resource(String aResource) {
		setResource(aResource);
		return this;
	}
	
	public WhitespaceResourceContent dimension(RSDimension aDimension) {
		setDimension(aDimension);
		return this;
	}
	
}
