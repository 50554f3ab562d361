/*
 * Carries the id, descriptor and version of a library revision after it was stored; the
 * library-revision import servlet fills it and writes it as the library-revision XML element
 * through a converter registered there.
 */
package de.welreren.rs.workspace.http.data;

import java.io.Serializable;

public class ImportResponse
implements Serializable {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * identifier of the stored revision
	 */
	private String id;

	/**
	 * library-descriptor
	 */
	private String descriptor;

	/**
	 * library-version
	 */
	private String version;

	public String getID() { return id; }
	public void setID(String aId) { this.id = aId; }
	
	public String getVersion() { return version; }
	public void setVersion(String aVersion) { this.version = aVersion; }
	
	public String getDescriptor() { return descriptor; }
	public void setDescriptor(String aDescriptor) { this.descriptor = aDescriptor; }
}
