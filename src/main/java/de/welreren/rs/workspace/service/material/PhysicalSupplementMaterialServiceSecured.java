/*
 * Binds the ACL-checking material wrapper to physical supplement materials; all behaviour is
 * inherited.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialService;

public class PhysicalSupplementMaterialServiceSecured 
	extends MaterialServiceSecured <RSPhysicalSupplementMaterial>
	implements PhysicalSupplementMaterialService {

}
