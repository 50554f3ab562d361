/*
 * Resource content that carries one RSPhysicalSupplementMaterial. material() stores it through
 * setMaterial and returns this for chaining. getMaterial returns null until a material has been
 * set, since the field has no default.
 */
package de.welreren.rs.workspace.api.resource;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

import java.io.Serializable;

/**
 * physikalische Beiblätter
 */
public class PhysicalSupplementResourceContent extends SupplementResourceContent implements Serializable {
	
	public static final long serialVersionUID = 1L;
	
	private RSPhysicalSupplementMaterial material;
	
	public RSPhysicalSupplementMaterial getMaterial() {
		return material;
	}
	public void setMaterial(RSPhysicalSupplementMaterial aMaterial) {
		material = aMaterial;
	}
	
	public PhysicalSupplementResourceContent material(RSPhysicalSupplementMaterial aMaterial) {
		setMaterial(aMaterial);
		return this;
	}

}
