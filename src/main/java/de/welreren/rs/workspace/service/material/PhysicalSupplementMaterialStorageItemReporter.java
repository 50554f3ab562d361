/*
 * Runs the inherited material storage-item report for physical supplement materials and labels its
 * log messages with that name.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;

public class PhysicalSupplementMaterialStorageItemReporter 
	extends MaterialStorageItemReporter <RSPhysicalSupplementMaterial>
	implements Runnable {

	public PhysicalSupplementMaterialStorageItemReporter () {
		materialLogName = "physical-supplement-material";
	}
}
