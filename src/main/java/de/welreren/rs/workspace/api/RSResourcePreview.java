package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

/**
 * <pre>
 * RSResourcePreview ressource ::= existing revision? {R|G|Y} {O} {P}
 * 
 * image                   	 
 *  -> thumbnail (200x200)     : resource - {ressource image new, update existing}
 *  -> scaled image            : ressource, name - {resource image new, update existing}
 *     (reference to imaghe)     
 * </pre>
 * 				   							
 * The preview contains locators to parts of the image and thumbnail. An image is identified by its name.  
 *
 */
public class RSResourcePreview extends RSEntity {
	private static final long serialVersionUID = 1L;

	public static final String SMALL_KEY = "SMALL";			      // ID of a image in properties in case of a image
	public static final String MEDIUM_KEY = "MEDIUM";			  // ID of a image in properties in case of a image
	public static final String LARGE_KEY = "LARGE";			      // ID of a image in properties in case of a image
	public static final String WIDTH = "WIDTH";					  // width in pixels of original, if known
	public static final String HEIGHT = "HEIGHT";				  // height in pixels of original, if known
	public static final String DATA_LOCATOR_KEY = "DATA-LOCATOR"; // ID of a image in properties in case of a image

	private String revision;              // ID of resouce revision, when preview generated
	private String resource;              // ID of resouce
	private RSProperties properties;

	public String getRevision() {
		return revision;
	}
	
	public void setRevision(String aRevision) {
		revision = aRevision;
	}
	
	public String getResource() {
		return resource;
	}
	
	public void setResource(String aResource) {
		resource = aResource;
	}
	
	/**
	 * The map is created on first access, so this never returns null, even after
	 * setProperties(null).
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
	 * Null is ignored. Keys already present are overwritten by the argument's values.
	 */
	public void addProperties(RSProperties aProperties) {
		if (null != aProperties) {
			getProperties().putAll(aProperties);
		}
	}

	public void setProperties(RSProperties aProperties) {
		properties = aProperties;
	}
	
	/**
	 * Only values are searched, not keys.
	 */
	public boolean containsValue(String aValue) {
		return getProperties().containsValue(aValue);		
	}
}
