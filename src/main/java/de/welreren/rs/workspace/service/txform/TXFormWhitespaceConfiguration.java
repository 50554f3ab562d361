/*
 * Serializable settings bean for whitespace: an allowed flag, a name, an overflow mode, a maximum
 * space and a list of parts. The overflow and parts getters fill in defaults on first access, so
 * neither getter returns null.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSWhiteSpaceOverflow;
import de.welreren.rs.workspace.api.RSWhiteSpacePart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TXFormWhitespaceConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
     
    private boolean allowed;
    private String name;
	private RSWhiteSpaceOverflow overflow;
	private int maxSpace;
	private List<RSWhiteSpacePart> parts;
	
	/**
	 * maxSpace starts at 25. allowed starts false and name null, as Java field defaults.
	 */
	public TXFormWhitespaceConfiguration() {		
		this.maxSpace = 25;
	}
	
	public boolean isAllowed() {
		return this.allowed;
	}
	public void setAllowed( boolean aAllowed ) {
		this.allowed = aAllowed;
	}
	
    public String getName() {
		return this.name;
	}
    public void setName( String aName ) {
		this.name = aName;
	}
	
	public RSWhiteSpaceOverflow getOverflow() {
		// A null overflow, including one set through setOverflow(null), becomes NOTALLOWED and is
		// stored.
		if (null == this.overflow) {
			this.overflow = RSWhiteSpaceOverflow.NOTALLOWED;
		}
		return this.overflow;
	}
	public void setOverflow( RSWhiteSpaceOverflow aOverflow ) {
		this.overflow = aOverflow;
	}
	
	public int getMaxSpace() {
		return this.maxSpace;
	}
	public void setMaxSpace( int aMaxSpace ) {
		this.maxSpace = aMaxSpace;
	}
	
	/**
	 * Returns the stored list itself, created on first call, so callers can add parts directly.
	 * After setParts(null) the next call creates a fresh empty list.
	 */
	public List<RSWhiteSpacePart> getParts() {
		if (null == this.parts) {
			this.parts = new ArrayList<RSWhiteSpacePart>();
		}
		return this.parts;
	}
	public void setParts( List<RSWhiteSpacePart> aParts ) {
		this.parts = aParts;
	}
	
}
