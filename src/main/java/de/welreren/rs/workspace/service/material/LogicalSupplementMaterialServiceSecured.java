/*
 * Binds the generic MaterialServiceSecured to logical supplement materials and their service
 * interface, adding no members.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialService;

public class LogicalSupplementMaterialServiceSecured extends MaterialServiceSecured<RSLogicalSupplementMaterial> implements
    LogicalSupplementMaterialService
{

}
