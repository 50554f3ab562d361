/*
 * Serializable holder for the schema part of the rw output. It carries an id, a string property
 * map and one RWSchemaRevision, and RWSchemaConverter writes it in that order.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RWSchema implements Serializable
{
	private static final long serialVersionUID = 1L;

	// Instance members
	// =============================================================================================
	private String id;
	private Map<String, String> properties;
	private RWSchemaRevision schemaRevision;

	// Properties
	// =============================================================================================
	public String getID()
	{
		return this.id;
	}

	public void setID(String aID)
	{
		this.id = aID;
	}

	/**
	 * Creates an empty HashMap on first access, so callers can always add to the result. Calling
	 * setProperties(null) brings back this lazy behaviour.
	 */
	public Map<String, String> getProperties()
	{
		if (this.properties == null)
		{
			this.properties = new HashMap<String, String>();
		}
		return this.properties;
	}

	public void setProperties(Map<String, String> aProperties)
	{
		this.properties = aProperties;
	}

	/**
	 * Merges into the existing map; entries with the same key are overwritten by the new values.
	 */
	public void addProperties(Map<String, String> aProperties)
	{
		this.getProperties().putAll(aProperties);
	}

	public RWSchemaRevision getSchemaRevision()
	{
		return this.schemaRevision;
	}

	public void setSchemaRevision(RWSchemaRevision aSchemaRevision)
	{
		this.schemaRevision = aSchemaRevision;
	}

}
