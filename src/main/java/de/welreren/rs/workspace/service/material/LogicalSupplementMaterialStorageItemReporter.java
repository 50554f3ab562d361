/*
 * Binds MaterialStorageItemReporter to logical supplement materials and sets its log name. The
 * class is also Runnable.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;

public class LogicalSupplementMaterialStorageItemReporter extends MaterialStorageItemReporter<RSLogicalSupplementMaterial> implements
    Runnable
{
  public LogicalSupplementMaterialStorageItemReporter()
  {
    super();
    this.materialLogName = "logical-supplement-material";
  }
}
