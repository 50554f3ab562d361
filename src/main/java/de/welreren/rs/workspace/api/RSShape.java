/*
 * Serializable shape holding a location, a dimension, a stacking order, a visibility flag and a
 * lock flag, with chainable setters for location and dimension.
 */
package de.welreren.rs.workspace.api;

import java.io.Serializable;

public class RSShape implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Location and dimension stay null until set; nothing here supplies defaults for them.
     */
    private RSLocation location;
    private RSDimension dimension;
    /**
     * A new shape starts at stacking order 0, visible and unlocked.
     */
    private int zIndex = 0;
    private boolean visible = true;
    private boolean locked = false;
    
	public RSLocation getLocation() {
		return location;
	}
	
	public void setLocation(RSLocation aLocation) {
		location = aLocation;
	}
	
	public RSDimension getDimension() {
		return dimension;
	}
	
	public void setDimension(RSDimension aDimension) {
		dimension = aDimension;
	}
	
	public int getZIndex() {
		return zIndex;
	}
	
	public void setZIndex(int aZIndex) {
		zIndex = aZIndex;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public void setVisible(boolean aVisible) {
		visible = aVisible;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public void setLocked(boolean aLocked) {
		locked = aLocked;
	}

	/**
	 * <p>Chaining method for the location.</p>
	 */
	public RSShape location(RSLocation aLocation) {
		setLocation(aLocation);
		return this;
	}
	/**
	 * <p>Chaining method for the dimension.</p>
	 */
	public RSShape dimension(RSDimension aDimension) {
		setDimension(aDimension);
		return this;
	}
}
