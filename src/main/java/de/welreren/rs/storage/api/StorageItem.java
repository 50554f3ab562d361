/*
 * Entity describing one stored object. Its bucket, status and expiry date are plain fields, while
 * the file name, the file size and any extra attributes share one Properties set that is created
 * on first access and holds only string values. The file size is stored as decimal text and parsed
 * back when read. toString joins the bucket and the ID with a colon.
 */
package de.welreren.rs.storage.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.util.Date;
import java.util.Properties;

public class StorageItem extends RSEntity {
	private static final long serialVersionUID = 1L;

	public static final String FILENAME_KEY = "FILENAME"; //$NON-NLS-1$
	public static final String FILESIZE_KEY = "FILESIZE"; //$NON-NLS-1$
	
	private String bucket;
	private Properties properties;
	private StorageItemStatus status;
	private Date expires;

	public StorageItem() {
		super();
	}
	
	public String getBucket() {
		return bucket;
	}
	
	public void setBucket(final String aBucket) {
		bucket = aBucket;
	}
	
	public String getFileName() {
		return getProperties().getProperty(FILENAME_KEY);
	}
	
	public void setFileName(final String aName) {
		getProperties().setProperty(FILENAME_KEY,  aName);
	}
	
	public long getFileSize() {
		return getLongProperty(FILESIZE_KEY, 0l);
	}
	
	public void setFileSize(long aSize) {
		getProperties().setProperty(FILESIZE_KEY, String.valueOf(aSize));
	}
	
	private long getLongProperty(String aKey, long aDefaultValue) {
		String str = getProperties().getProperty(aKey);
		
		// An absent key gives the default; a stored value that is not a decimal number makes
		// Long.parseLong throw NumberFormatException.
		return str == null? aDefaultValue : Long.parseLong(str);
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
	
	/**
	 * putAll keeps existing keys that aParameters lacks and overwrites those it has, including the
	 * file name and size entries.
	 */
	public void addProperties(final Properties aProperties) {
		if(aProperties != null) {
			getProperties().putAll(aProperties);
		}
	}
	
	public StorageItemStatus getStatus() {
		return status;
	}

	public void setStatus(final StorageItemStatus aStatus) {
		this.status = aStatus;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(final Date aExpires) {
		this.expires = aExpires;
	}

	public void incrementExpires(final int aExpireTime) {
		// The expiry is recomputed from the current time, not from the previous expiry:
		// aExpireTime 60000 sets it one minute (60000 milliseconds) ahead of now.
		this.expires = new Date((new Date()).getTime() + aExpireTime);
	}
	
	@Override
	public String toString() {
		// String.valueOf prints null for an item without a bucket, giving null: followed by the
		// ID.
		return new StringBuilder(String.valueOf(getBucket())).append(":").append(getID()).toString(); //$NON-NLS-1$
	}
}
