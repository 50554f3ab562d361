/*
 * Binds the generic material service to logical supplement materials. It only sets materialName
 * and supplies new instances. All create, update, delete, read and validation logic comes from
 * AbstractMaterialService.
 */
package de.welreren.rs.workspace.service.material;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialService;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(
               readOnly = false,
               propagation = Propagation.REQUIRED,
               isolation = Isolation.SERIALIZABLE,
               rollbackFor = { RSException.class })
public class LogicalSupplementMaterialServiceImpl extends AbstractMaterialService<RSLogicalSupplementMaterial> implements
    LogicalSupplementMaterialService
{
  public LogicalSupplementMaterialServiceImpl()
  {
    super();
    // This value gives error codes such as "rs.logical-supplement-material.invalid" and the
    // protocol scope "LOGICAL-SUPPLEMENT-MATERIAL".
    this.materialName = "logical-supplement-material";
  }

  @Override
  protected RSLogicalSupplementMaterial createNewInstance() throws Exception
  {
    // The base create fills this empty object from the caller's input.
    return new RSLogicalSupplementMaterial();
  }
}
