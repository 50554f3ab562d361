/*
 * Generic revision entity that pairs a typed content payload with a descriptor, version,
 * description, status and lifecycle phase, plus a lazily created RSProperties map addressed by the
 * key constants declared here. The content type is used elsewhere in this document: the resource
 * classes' setParent picks an "sr-" or "lr-" parent prefix from whether getContent is schema or
 * library content, and falls back to "?-" otherwise.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

/**
 * Revision of a specific element of RS, used as entry point to re-create the element or to execute it
 *
 * @param <T> content of revision
 */
public class RSRevision<T extends RSRevisionContent> extends RSEntity
		implements Serializable, RSLifecycleEntity {
	public static final long serialVersionUID = 1L;

	public static final String RS_JOB_KEY = "RS-JOB";
	public static final String ERROR_KEY = "ERROR";
	public static final String ERROR_TEMPLATE_KEY = "ERROR-TEMPLATE";
	public static final String ERROR_CODE_KEY = "ERROR-CODE";
	public static final String ERROR_PROPERTIES_KEY = "ERROR-PROPERTIES";
	public static final String VALIDATION_MESSAGES_KEY = "VALIDATION-MESSAGES";

	private String descriptor;
	private String version;
	private String description;
	private RSLifecyclePhase phase;
	private RSRevisionStatus status;
	private RSProperties properties;
	private T content;

	/**
	 * Created on first access, so after setProperties(null) the next read starts an empty map.
	 */
	public RSProperties getProperties() {
		if (null == properties) {
			properties = new RSProperties();
		}
		return properties;
	}

	public String getProperty(String aKey) {
		return getProperties().getProperty(aKey);
	}

	/**
	 * A null argument is ignored; otherwise all entries are copied in, overwriting existing keys.
	 */
	public void addProperties(RSProperties aProperties) {
		if (null != aProperties) {
			getProperties().putAll(aProperties);
		}
	}

	public void setProperties(RSProperties aProperties) {
		this.properties = aProperties;
	}

	/**
	 * Searches the map's values, not its keys.
	 */
	public boolean containsValue(String aValue) {
		return getProperties().containsValue(aValue);		
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String aVersion) {
		version = aVersion;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String aDescription) {
		this.description = aDescription;
	}

	public RSRevisionStatus getStatus() {
		return status;
	}

	public void setStatus(RSRevisionStatus aStatus) {
		status = aStatus;
	}

	/**
	 * Returns the descriptor of revision
	 * @return the descriptor
	 */
	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * Sets the descriptor of revision
	 * @param aDescriptor the descriptor
	 */
	public void setDescriptor(String aDescriptor) {
		descriptor = aDescriptor;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T aContent) {
		this.content = aContent;
	}

	@Override
	public void setPhase(RSLifecyclePhase aPhase) {
		phase = aPhase;
	}

	@Override
	public RSLifecyclePhase getPhase() {
		// An unset phase reads as ACTIVE, so new revisions count as active.
		return (null == phase) ? RSLifecyclePhase.ACTIVE : phase;
	}
}
