/*
 * Named column of a rule table. Subclasses override name() to return their own type, so chained
 * calls keep the subclass.
 */
package de.welreren.rs.workspace.api.resource.rule;

import java.io.Serializable;

/**
 * column bezeichner für Spalten
 */
public class RuleColumn implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private String name;
	
	public RuleColumn name(String aName) {
		setName(aName);
		return this;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String aName) {
		name = aName;
	}
	
}
