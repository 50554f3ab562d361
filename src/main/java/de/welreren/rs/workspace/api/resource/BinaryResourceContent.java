/*
 * Holds a data type and a data locator, both plain strings, as resource content. The fluent
 * dataType and dataLocator methods call the matching setters and return this, so both values can
 * be set in one chained expression.
 */
package de.welreren.rs.workspace.api.resource;

import java.io.Serializable;

/**
 * RSResource up:
 *  data type
 *  data locator
 */
public class BinaryResourceContent extends RSResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Neither field gets a default, so each getter returns null until its setter or fluent method
	 * has run.
	 */
	private String dataType;
	private String dataLocator;
	
	public BinaryResourceContent dataType(String aDataType) {
		setDataType(aDataType);
		return this;
	}
	
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String aDataType) {
		dataType = aDataType;
	}

	public BinaryResourceContent dataLocator(String aDataLocator) {
		setDataLocator(aDataLocator);
		return this;
	}
	
	public String getDataLocator() {
		return dataLocator;
	}
	public void setDataLocator(String aDataLocator) {
		dataLocator = aDataLocator;
	}

}
