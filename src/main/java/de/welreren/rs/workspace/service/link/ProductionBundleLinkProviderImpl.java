/*
 * Looks up production-bundle-links by name by passing each call to a ProductionBundleLinkService,
 * which must be injected through setTarget before getByName is called.
 */
package de.welreren.rs.workspace.service.link;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkProvider;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;

/**
 * Implementation of production-bundle-link provider service.
 */
public class ProductionBundleLinkProviderImpl implements ProductionBundleLinkProvider
{
  // --- member vars ----------------------------------------------------------
  private ProductionBundleLinkService target; 
  
  // ------------------------------------------------------------------------
  /**
   * Get by name
   */
  public RSProductionBundleLink getByName(String aName) throws RSException
  {
    // Returns the service's result unchanged, so an unknown name yields whatever the service
    // yields, which is null in ProductionBundleLinkServiceImpl.
    return target.getByName(aName);
  }
  
  // ------------------------------------------------------------------------
  /**
   * For spring
   */
  public void setTarget(ProductionBundleLinkService aTarget)
  {
    target = aTarget;
  }
 
}
