/*
 * String-keyed property bag read and written through the URL, FILE_NAME, HTTP_POST and
 * POST_PROPERTIES keys.
 */
package com.welreren.oms.invoker.service.resource;

import java.util.HashMap;

public class ResourceProperties extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	public static final String URL = "url";
	public static final String FILE_NAME = "file-name";
	public static final String HTTP_POST = "http-post";
	public static final String POST_PROPERTIES = "post-properties";
	
	/**
	 * A null value removes the key rather than storing null.
	 */
	public void setProperty(String aKey, String aValue) {
		if (aValue == null) {
			remove(aKey);
		}
		else {
			put(aKey, aValue);
		}
	}
	
	/**
	 * Returns the stored value's toString, so non-string values put straight into the map also
	 * come back as text; an absent key gives null.
	 */
	public String getProperty(String aKey) {
		Object obj = get(aKey);
		return obj != null?obj.toString():null;
	}
}
