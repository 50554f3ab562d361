/*
 * Serializable search criteria for binary bundles, made up of name, version and platform strings
 * plus a result limit; toString prints all four as name[..] version[..] platform[..] limit[..].
 */
package de.welreren.rs.bin.api;

import java.io.Serializable;

public class RSBinaryBundleQuery implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Is 50 until setLimit is called; setLimit accepts any int, including zero or negative values,
	 * without checking it.
	 */
	private int limit = 50;
	private String name;
	private String version;
	private String platform;
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int aLimit) {
		this.limit = aLimit;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String aName) {
		this.name = aName;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String aVersion) {
		this.version = aVersion;
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public void setPlatform(String aPlatform) {
		this.platform = aPlatform;
	}
	
	@Override
	public String toString() {
		return
			"name[" + name + "]" +
			" version[" + version + "]" +
			" platform[" + platform + "]" + 
			" limit[" + limit + "]" 
			;
	}
	
}
