package de.welreren.rs.workspace.api;

import java.io.Serializable;

/**
 * Content of revision
 */
public class RSRevisionContent implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Signature of the binary <code>RSBinaryBundle</code> when the revision was generated	
	 */
	protected String signature; 	

	/**
	 * This never returns null: a null signature is replaced by "" on first read.
	 */
	public String getSignature() {
		 if (null == signature) 
			 signature = "";
		return signature;
	}

	public void setSignature(String aSignature) {
		signature = aSignature;
	}

	/**
	 * @return true if the stored signature equals the built one
	 */
	public boolean isSignatureValid() {
		// The base buildSignature gives "", so a plain instance counts as valid only while its
		// signature is null or empty.
		return getSignature().equals(buildSignature());
	}
	
	/**
	 * This is the override point for subclasses. The stored signature is compared against its
	 * result.
	 */
	public String buildSignature() {
		return "";
	}
}
