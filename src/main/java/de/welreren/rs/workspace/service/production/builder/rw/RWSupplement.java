/*
 * Serializable description of a supplement: a list of resource names, a condition expression, an
 * optional extension, an optional flag and a type. Defaults apply when nothing is set: condition
 * "true", type "unknown", not optional, no extension.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RWSupplement implements Serializable
{
	private static final long serialVersionUID = 1L;

	// Instance members
	// =============================================================================================
	protected String type = "unknown";
	private List<String> resources;
	/**
	 * The default "true" is a literal string, so a supplement with no condition set carries
	 * "true".
	 */
	private String condition = "true";
	private String extension;
	private boolean optional;

	// Properties
	// =============================================================================================
	public List<String> getResources()
	{
		// Creates an empty list on first access, so getResources never returns null unless it is
		// called after setResources(null) would have reset it; in that case a new list is created.
		if (this.resources == null)
		{
			this.resources = new ArrayList<String>();
		}
		return this.resources;
	}

	public void setResources(List<String> aResources)
	{
		this.resources = aResources;
	}

	public String getCondition()
	{
		return this.condition;
	}

	public void setCondition(String aCondition)
	{
		this.condition = aCondition;
	}

	public boolean isOptional()
	{
		return this.optional;
	}

	public void setOptional(boolean aOptional)
	{
		this.optional = aOptional;
	}

	public String getExtension()
	{
		return this.extension;
	}

	public void setExtension(String aExtension)
	{
		this.extension = aExtension;
	}

	public String getType()
	{
		return type;
	}

}
