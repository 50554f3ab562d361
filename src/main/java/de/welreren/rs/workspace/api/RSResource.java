package de.welreren.rs.workspace.api;

import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A <code>RSResource</code> is an object which is part of <code>RSSchemaContent</code>.<br>
 * This is the default implementation of a <code>RSResource</code> - it basically only contains
 * Properties and also has at least the fields <b>'name'</b> and <b>'description'</b> which are stored separately.<br>
 * Additional properties, used by the applications which uses this entity must be stored in properties.
 *  
 */
public class RSResource<T extends RSResourceContent> implements Serializable {
	/**
	 * Apart from the content payload, this mirrors RSRequiredResource, including the parent key
	 * and the path format.
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Defines the key in the map of <code>properties</code> under which the 
	 * <code>RSResource</code> depends on. 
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
	 * Content or payload of this Resource. 
	 */
	private T content;
	
	/** 
	 * The properties of the entity, which are generic Key-Value pairs. 
	 * An entry is only generated, when the property needs to be stored.  
	 */
	private Map<String, String> properties;
	
	public RSResource<T> name(String aName) {
		setName(aName);
		return this;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public RSResource<T> description(String aDescription) {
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
	 * Chaining setter for the typed payload. It returns this.
	 */
	public RSResource<T> content(T aContent) {
		setContent(aContent);
		return this;
	}
	
	public T getContent() {
		return content;
	}

	public void setContent(T aContent) {
		this.content = aContent;
	}

	/**
	 * An existing value under the same key is replaced.
	 */
	public RSResource<T> addProperty(String aKey, String aValue) {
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
	 * The map itself is kept, not a copy. With null, an empty map is created on next access.
	 */
	public void setProperties(Map<String, String> aProperties) {
		this.properties = aProperties;
	}

	public String getParent() {
		return getProperty(PARENT_KEY);
	}

	/**
	 * The prefix depends on the revision content type: "sr-" for schema content, "lr-" for library
	 * content, "?-" otherwise. For example, ID 7 with library content gives "lr-7". Null leaves
	 * the current parent unchanged.
	 */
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
	 * The format is parent + ":" + name. A missing parent or name becomes the text "null" in the
	 * path.
	 */
	public String getPath() {
		return getParent() + ":" + getName();
	}
	
}
