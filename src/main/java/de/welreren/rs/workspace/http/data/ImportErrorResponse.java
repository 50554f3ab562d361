/*
 * Holds the details of a failed library import (exception class name, message, code, template and
 * context properties) as a serializable bean. The library-revision import servlet fills it from a
 * caught exception and writes it as the error XML element through its converter.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;

public class ImportErrorResponse
implements Serializable {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * type
	 */
	private String type;
	
	/**
	 * message
	 */
	private String message;
	
	/**
	 * message-code
	 */
	private String code;

	/**
	 * message-template
	 */
	private String template;
	
	/**
	 * context-properties
	 */
	private RSProperties properties;
	
	public String getType() { return type; }
	public void setType(String aType) { this.type = aType; }
	
	public String getMessage() { return message; }
	public void setMessage(String aMessage) { this.message = aMessage; }
	
	public String getCode() { return code; }
	public void setCode(String aCode) { this.code = aCode; }

	public String getTemplate() { return template; }
	public void setTemplate(String aTemplate) { this.template = aTemplate; }
	
	public RSProperties getProperties() {
		// Creates an empty RSProperties on first access, so callers such as the converter get an
		// object even when setProperties was never called or was given null.
		if(this.properties == null) {
			this.properties = new RSProperties();
		}
		return this.properties;
	}
	public void setProperties(RSProperties aProperties) { this.properties = aProperties; }
}
