/*
 * Serializable holder for the revision data written by RWSchemaRevisionConverter: id, version,
 * status and an RSProperties set.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

public class RWSchemaRevision implements Serializable
{
	private static final long serialVersionUID = 1L;

	// Instance members
	// =============================================================================================
	private String id;
	private String version;
	private String status;
	private RSProperties properties;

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

	public String getVersion()
	{
		return this.version;
	}

	public void setVersion(String aVersion)
	{
		this.version = aVersion;
	}

	public String getStatus()
	{
		return this.status;
	}

	public void setStatus(String aStatus)
	{
		this.status = aStatus;
	}

	/**
	 * Creates an empty RSProperties on first access, so the converter always receives a non-null
	 * set.
	 */
	public RSProperties getProperties()
	{
		if (this.properties == null)
		{
			this.properties = new RSProperties();
		}
		return this.properties;
	}

	public void setProperties(RSProperties aProperties)
	{
		this.properties = aProperties;
	}

	/**
	 * A null argument is ignored. Otherwise the entries are merged into the existing set, which is
	 * created first if needed.
	 */
	public void addProperties(RSProperties aProperties)
	{
		if (aProperties != null)
		{
			this.getProperties().putAll(aProperties);
		}
	}

}
