/*
 * Wraps the results of a production-bundle-link service in RSEntityRemote envelopes that also
 * carry the objects each link refers to. Every public call except delete passes its work to the
 * injected link service. It then sends the returned link or list through getRSEntityRemote, which
 * runs insertProductionBundleLinkReferenceObjects on each link. That step looks up the link's
 * schema, the schema's workspace and the link's bundle through the other three services and adds
 * them to the envelope keyed by their IDs. All four services come in through setters and must be
 * set before any call, and delete returns nothing, so it attaches nothing.
 */
package de.welreren.rs.workspace.service.link;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkServiceRemote;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.List;

public class ProductionBundleLinkServiceRemoteImpl extends RSAbstractService implements ProductionBundleLinkServiceRemote {
  /**
   * Source of the links themselves; the other three services are used only to resolve references
   * for the envelope.
   */
  private ProductionBundleLinkService productionBundleLinkService;
  private SchemaService               schemaService;
  private WorkspaceService            workspaceService;
  private ProductionBundleService     productionBundleService;
  
  /**
   * Adds a link's referenced objects to aEntity and returns that same entity, so the single-link
   * and list wrappers share this logic. Lookups happen only when the link names a schema. The
   * schema is added under its ID even when the lookup returns null, while the workspace is fetched
   * only for a found schema that has a workspace ID.
   */
  private <T> RSEntityRemote<T> insertProductionBundleLinkReferenceObjects(RSEntityRemote<T> aEntity, RSProductionBundleLink aLink) throws RSException {
    // A null link leaves the entity exactly as it was created.
    if (aLink==null) return aEntity;
    
    String     schemaID = aLink.getSchema();
    RSSchema   schema   = null;
    
    if (schemaID!=null) {
      schema   = schemaService.getByID(schemaID);
      aEntity.add(schemaID, schema);
      if (schema!=null) {
        String workspaceID = schema.getWorkspace();
        if (workspaceID!=null) aEntity.add(workspaceID, workspaceService.getByID(workspaceID));
      }
      
      String              bundleID = aLink.getBundle();
      RSProductionBundle  bundle   = null;
      if (bundleID!=null) {
        bundle = productionBundleService.getByID(bundleID);
        aEntity.add(bundleID, bundle);
      }
    }
    return aEntity;
  }
  
  private RSEntityRemote<RSProductionBundleLink> getRSEntityRemote(RSProductionBundleLink aLink) throws RSException {
    RSEntityRemote<RSProductionBundleLink> entity = RSEntityRemote.create(aLink);
    entity = insertProductionBundleLinkReferenceObjects(entity, aLink);
    return entity;
  }  

  /**
   * Builds one envelope for the whole list and adds every link's references into it, so links that
   * share a schema or bundle add the same ID again. A null list yields an envelope with no
   * references.
   */
  private RSEntityRemote<List<RSProductionBundleLink>> getRSEntityRemote(List<RSProductionBundleLink> aLinks) throws RSException {
    RSEntityRemote<List<RSProductionBundleLink>> entity = RSEntityRemote.create(aLinks);
    
    if (aLinks!=null) {
      for (RSProductionBundleLink next : aLinks) {
        entity = insertProductionBundleLinkReferenceObjects(entity, next);
      }
    }
    return entity;
  }  
  
  @Override
  public RSEntityRemote<RSProductionBundleLink> create(RSProductionBundleLink aLink) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.create(aLink));
  }

  @Override
  public void delete(String aID) throws RSException {
    productionBundleLinkService.delete(aID);
  }

  @Override
  public RSEntityRemote<List<RSProductionBundleLink>> getBySchema(String aSchema) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.getBySchema(aSchema));
  }

  @Override
  public RSEntityRemote<List<RSProductionBundleLink>> getByWorkspace(String aWorkspace) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.getByWorkspace(aWorkspace));
  }

  @Override
  public RSEntityRemote<RSProductionBundleLink> getByID(String aID) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.getByID(aID));
  }
  
  @Override
  public RSEntityRemote<RSProductionBundleLink> getByName(String aName) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.getByName(aName));
  }

  @Override
  public RSEntityRemote<RSProductionBundleLink> update(RSProductionBundleLink aLink) throws RSException {
    return getRSEntityRemote(productionBundleLinkService.update(aLink));
  }

  public void setProductionBundleLinkService(ProductionBundleLinkService aProductionBundleLinkService) {
    productionBundleLinkService = aProductionBundleLinkService;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    schemaService = aSchemaService;
  }

  public void setWorkspaceService(WorkspaceService aWorkspaceService) {
    workspaceService = aWorkspaceService;
  }

  public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
    productionBundleService = aProductionBundleService;
  }
}
