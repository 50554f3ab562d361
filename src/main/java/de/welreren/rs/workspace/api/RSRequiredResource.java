package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>RSRequiredResource</code> depends on other <code>RSRequiredResource</code>. It doesn't have children or sub-structures.<br>
 * This is the default implementation of a <code>RSRequiredResource</code> - it basically only contains
 * Properties and also has at least the fields <b>'name'</b> and <b>'description'</b> which are stored separately.<br>
 * Additional properties, used by the applications which uses this entity must be stored in properties.
 *  
 */
public class RSRequiredResource implements Serializable {
	public static final long serialVersionUID = 1L;

	/**
	 * Defines the key in the map of <code>properties</code> under which the 
	 * <code>RSRequiredResource</code> depends on. 
	 */
	public static final String PARENT_KEY = "parent";
	
	/** 
	 * The typically human-readable name of the entity. 
	 */
	private String name;
	
	/** 
	 * The typically human-readable description of the entity. 
	 */
	private String description;
	
	/** 
	 * The properties of the entity, which are generic Key-Value pairs. 
	 * An entry is only generated, when the property needs to be stored.  
	 */
	private Map<String, String> properties;
	
	/**
	 * These are chaining variants of the setters: each one returns this.
	 */
	public RSRequiredResource name(String aName) {
		setName(aName);
		return this;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public RSRequiredResource description(String aDescription) {
		setDescription(aDescription);
		return this;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String aDescription) {
		this.description = aDescription;
	}

	/**
	 * An existing value under the same key is replaced.
	 */
	public RSRequiredResource addProperty(String aKey, String aValue) {
		getProperties().put(aKey, aValue);
		return this;
	}
	
	public Map<String, String> getProperties() {
		if (null == properties) {
			this.properties = new HashMap<String, String>();
		}
		return this.properties;
	}
	
	public String getProperty(String aKey) {
		return getProperties().get(aKey);
	}

	/**
	 * The map itself is kept, not a copy, so later changes to the caller's map show here. Null
	 * resets it, and an empty map is then created on next access.
	 */
	public void setProperties(Map<String, String> aProperties) {
		this.properties = aProperties;
	}

	public String getParent() {
		return getProperty(PARENT_KEY);
	}

	@SuppressWarnings("rawtypes")
	public void setParent(RSRevision<?> aRevision) {
		if (null != aRevision) {
			String tParentBunchId = "?-" + aRevision.getID();
			if (aRevision.getContent() instanceof RSSchemaContent) {
				tParentBunchId = "sr-" + aRevision.getID();
			} else if (aRevision.getContent() instanceof RSLibraryContent) {
				tParentBunchId = "lr-" + aRevision.getID();
			} 
			addProperty(PARENT_KEY, tParentBunchId);
		}
	}
	
	/**
	 * This is parent and name joined by ":". An unset part appears as the text "null", for example
	 * "null:logo".
	 */
	public String getPath() {
		return getParent() + ":" + getName();
	}
	
}
