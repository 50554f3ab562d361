/*
 * Serializable set of string properties passed when a storage item is allocated. add and remove
 * return the hint so calls can be chained. The preferred bucket is simply the entry under the
 * private bucket key in the same lazily created Properties set.
 */
package de.welreren.rs.storage.api;

import java.io.Serializable;
import java.util.Properties;

public class StorageItemAllocateHint implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private static final String BUCKET_KEY = "bucket"; //$NON-NLS-1$
	private Properties properties;
	
	public StorageItemAllocateHint() {
		super();
	}
	
	public Properties getProperties() {
		if(properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	public void setProperties(final Properties aProperties) {
		this.properties = aProperties;
	}
	
	public StorageItemAllocateHint add(final String aProperty, final String aValue) {
		getProperties().setProperty(aProperty, aValue);
		return this;
	}
	
	public StorageItemAllocateHint remove(final String aProperty) {
		getProperties().remove(aProperty);
		return this;
	}
	
	/**
	 * Because the bucket shares the property set, setProperties replaces the bucket as well, and
	 * remove with the key bucket clears it.
	 */
	public void setBucket(final String aBucketName) {
		getProperties().setProperty(BUCKET_KEY, aBucketName);
	}
	
	public String getBucket() {
		return getProperties().getProperty(BUCKET_KEY);
	}
}
