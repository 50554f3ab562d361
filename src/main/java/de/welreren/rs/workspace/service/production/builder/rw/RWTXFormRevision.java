package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

/**
 * TXForm Revision
 */
public class RWTXFormRevision implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String version;
	private String status;
	private RSProperties properties;

	/**
	 * @return the iD
	 */
	public String getID() {
		return id;
	}

	/**
	 * @param aID the iD to set
	 */
	public void setID(String aID) {
		this.id = aID;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param aVersion the version to set
	 */
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}

	/**
	 * @return the state
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param aState the state to set
	 */
	public void setStatus(String aState) {
		this.status = aState;
	}

	public RSProperties getProperties() {
		// Created lazily, so the getter never returns null and the converter always has a property
		// set to write, even if it is empty.
		if (properties == null) {
			properties = new RSProperties();
		}
		return properties;
	}

	public void setProperties(RSProperties aProperties) {
		this.properties = aProperties;
	}

	public void addProperties(RSProperties aProperties) {
		// A null argument is skipped. Otherwise the entries are merged into the lazily created set
		// instead of replacing it.
		if (aProperties != null) {
			getProperties().putAll(aProperties);
		}
	}
}
