package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialServiceRemote;

/**
 * Sehr einfache Delegation an PhysicalSupplementMaterialService.
 *
 */
public class PhysicalSupplementMaterialServiceRemoteImpl 
	extends MaterialServiceRemote <RSPhysicalSupplementMaterial>
	implements PhysicalSupplementMaterialServiceRemote {

}
