/*
 * Reports, per material, which storage locators the material owns. run walks every workspace from
 * getWorkspaces and loads its materials from materialService. For each material it passes report a
 * fresh locator-to-owners map, seeded with the preview locator owned by the material ID.
 * protractMe is reached only when the whole walk finishes.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.material.MaterialService;
import de.welreren.rs.workspace.service.AbstractStorageItemReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class MaterialStorageItemReporter <T extends RSWorkspaceMaterial> 
		extends AbstractStorageItemReporter {

	// --- Spring
	private MaterialService <T> materialService;

	// --- protected
	protected String materialLogName = "material";
	
	@Override
	public void run () {
		log.debug ("storageitem-reporter for " + materialLogName + " runs...");
		
		try {
			// Each workspace
			for (String workspace : getWorkspaces ()) {
				
				// Each material
				for (T material : materialService.getByWorkspace (workspace)) {
					// A failure for one material is logged and the loop moves on. A failure while
					// loading a workspace's materials falls to the outer catch and skips
					// protractMe.
					try {
						// Collect reports of material
						Map <String, Set <String>> locatorsToOwners = new HashMap <String, Set <String>> ();
						
						if (material.getPreviewLocator () != null) {
							addReport (locatorsToOwners, material.getPreviewLocator (), material.getID ());
						}
						report (locatorsToOwners, material);
						
					} catch (Exception e) {
						log.error ("cannot report storageitems for " + materialLogName + "[" + material.getID () + "]", e);
					}					
				}
			}
			
			// And protract this run
			protractMe ();
			
		} catch (Throwable t) {
			log.error ("cannot report storageitems for " + materialLogName + "s", t);
		}
	}

	// -- Spring
	public void setMaterialService (MaterialService <T> aMaterialService) {
		materialService = aMaterialService;
	}
}
