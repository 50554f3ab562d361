/*
 * Holds a form's id, a string property map and its revision. The map is created on first access,
 * so getProperties and addProperties both work on a fresh object; RWTXFormConverter writes all
 * three fields.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * TXForm
 */
public class RWTXForm implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private Map<String, String> properties;
	/**
	 * Has no default and stays null until set.
	 */
	private RWTXFormRevision txformRevision;

	/**
	 * @return the iD
	 */
	public String getID() {
		return id;
	}

	/**
	 * @param aID the iD to set
	 */
	public void setID(String aID) {
		this.id = aID;
	}

	public Map<String, String> getProperties() {
		// Lazily creates a HashMap, whose iteration order is not fixed.
		if (properties == null) {
			properties = new HashMap<String, String>();
		}
		return properties;
	}

	public void setProperties(Map<String, String> aProperties) {
		this.properties = aProperties;
	}

	public void addProperties(Map<String, String> aProperties) {
		// putAll overwrites existing keys with the incoming values; aProperties must not be null,
		// since putAll would throw a NullPointerException.
		getProperties().putAll(aProperties);
	}

	/**
	 * @return the txformRevision
	 */
	public RWTXFormRevision getTxformRevision() {
		return txformRevision;
	}

	/**
	 * @param aTxformRevision the txformRevision to set
	 */
	public void setTxformRevision(RWTXFormRevision aTxformRevision) {
		this.txformRevision = aTxformRevision;
	}
}
