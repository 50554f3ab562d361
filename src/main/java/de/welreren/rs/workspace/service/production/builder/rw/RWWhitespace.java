/*
 * Describes one whitespace entry: resources, a condition expression, an extension, page and
 * in-page locations, and part names. Both lists are created on first access and the condition
 * starts as "true", so an untouched instance returns non-null lists and a condition.
 * RWWhitespaceConverter later joins the part names into one attribute.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.workspace.api.RSWhiteSpaceLocation;
import de.welreren.rs.workspace.api.RSWhiteSpacePageLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Whitspace
 */
public class RWWhitespace implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<String> resources;
	/**
	 * Starts as "true"; unlike the lists, setCondition(null) leaves it null because the getter
	 * does not restore a default.
	 */
	private String condition = "true";
	private String extension;
	/**
	 * Has no default and may be null when written.
	 */
	private RSWhiteSpacePageLocation pageLocation;
	/**
	 * Has no default and may be null when written.
	 */
	private RSWhiteSpaceLocation location;
	/**
	 * Kept as a list but written joined by commas, so ["A", "B"] ends up as the attribute "A,B".
	 */
	private List<String> partNames;

	public List<String> getResources() {
		// Lazily created, so a value cleared with setResources(null) comes back as an empty list.
		if (resources == null) {
			resources = new ArrayList<String>();
		}
		return resources;
	}

	public void setResources(List<String> aResources) {
		this.resources = aResources;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String aCondition) {
		this.condition = aCondition;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String aExtension) {
		this.extension = aExtension;
	}

	public RSWhiteSpacePageLocation getPageLocation() {
		return pageLocation;
	}

	public void setPageLocation(RSWhiteSpacePageLocation aPageLocation) {
		this.pageLocation = aPageLocation;
	}

	public RSWhiteSpaceLocation getLocation() {
		return location;
	}

	public void setLocation(RSWhiteSpaceLocation aLocation) {
		this.location = aLocation;
	}

	public List<String> getPartNames() {
		// Same lazy creation as getResources, so the converter can loop over it without a null
		// check.
		if (partNames == null) {
			partNames = new ArrayList<String>();
		}
		return partNames;
	}

	public void setPartNames(List<String> aPartNames) {
		partNames = aPartNames;
	}
}
