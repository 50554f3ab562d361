/*
 * Binds the generic MaterialServiceRemote to logical supplement materials and its remote
 * interface, adding no members.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialServiceRemote;

public class LogicalSupplementMaterialServiceRemoteImpl extends MaterialServiceRemote<RSLogicalSupplementMaterial> implements
    LogicalSupplementMaterialServiceRemote
{

}
