/*
 * Guards a production-bundle-link service with workspace ACL checks before handing calls to the
 * target service. For a single link it loads the link's schema and builds an ACL path from link
 * and schema through aclPathBuilder. It then calls checkAccess on the schema's workspace for the
 * matching action. List queries instead fetch from the target and keep only the links whose READ
 * vote is GRANTED. A link whose schema cannot be found is treated as access denied, getAll and
 * getExclusiveLock are refused outright, and all four collaborators are injected through setters.
 */
package de.welreren.rs.workspace.service.link;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProductionBundleLinkServiceSecured implements ProductionBundleLinkService {
  /**
   * The service each permitted call is passed on to; delete, getByID, getByName and update also
   * load the stored link from it, and that link's schema drives the check.
   */
  private ProductionBundleLinkService                   target;
  private SchemaService                                 schemaService;
  private WorkspaceACLService                           workspaceACLService;
  private ACLPathBuilder                                aclPathBuilder;
  
  /**
   * Resolves the workspace ACL that filter needs for its vote. A workspace without one fails the
   * whole call with code rs.workspace-acl.unknown and the workspace ID as parameter, rather than
   * skipping the link.
   */
  private RSWorkspaceACL getWorkspaceACL(RSSchema aSchema) throws RSException {
    RSWorkspaceACL acl = workspaceACLService.getByWorkspace(aSchema.getWorkspace());
    if (acl==null) {
      RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
      e.code("rs.workspace-acl.unknown");
      e.add("workspace", aSchema.getWorkspace());
      throw e;
    }

    return acl;
  }

  /**
   * Returns a new list of the links the current user may READ, in their original order. The user
   * is fetched once, but each link costs a schema lookup, an ACL lookup and a vote. Example: of
   * three links where only the second gets a vote other than GRANTED, the result holds the first
   * and third. An unknown schema or a missing workspace ACL on any one link aborts the whole call
   * instead of dropping that link.
   */
  private List<RSProductionBundleLink> filter(List<RSProductionBundleLink> aList) throws RSException {
    List<RSProductionBundleLink> list   = new ArrayList<>();
    RSACLUser                    user   = workspaceACLService.getCurrentUser();
    RSACLAction                  action = RSACLAction.READ;
    
    for (RSProductionBundleLink next : aList) {
      RSSchema schema = schemaService.getByID(next.getSchema());
      if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", next.getSchema());
      RSWorkspaceACL workspaceACL = getWorkspaceACL(schema);
      
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(next, schema));
      RSACLVote vote = workspaceACLService.vote(workspaceACL, path, user, action);
      if (RSACLVote.GRANTED.equals(vote)) list.add(next);
    }
    return list;
  }
  
  @Override
  public RSProductionBundleLink create(RSProductionBundleLink aLink) throws RSException {
    // A null link is reported as access denied instead of reaching the target.
    if (aLink==null) throw new RSAccessDeniedException("access denied -> illegal null-productionbundle-link");

    RSSchema schema = schemaService.getByID(aLink.getSchema());
    if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", aLink.getSchema());

    // The path comes from the link as submitted, since no stored copy exists yet; the target sees
    // the link only after checkAccess for CREATE returns.
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aLink, schema));
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.CREATE);
    return target.create(aLink);
  }
  
  @Override
  public void delete(String aID) throws RSException {
    RSProductionBundleLink link = target.getByID(aID);
    // Deleting an unknown ID returns quietly, before any permission check.
    if (link==null) return;

    RSSchema schema = schemaService.getByID(link.getSchema());
    if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", link.getSchema());
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.DELETE);
    target.delete(aID);
  }

  @Override
  public List<RSProductionBundleLink> getAll() throws RSException {
    // Always throws, so listing goes only through the filtered getBySchema, getByBundle and
    // getByWorkspace.
    throw new RSException("unsupported method call");
  }
  
  @Override
  public RSProductionBundleLink getByName(String aName) throws RSException {
    RSProductionBundleLink link = target.getByName(aName);
    // A name that matches nothing returns null without any permission check.
    if (link==null) return null;
    
    RSSchema schema = schemaService.getByID(link.getSchema());
    if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", link.getSchema());
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
    return link;
  }

  @Override
  public RSProductionBundleLink getByID(String aID) throws RSException {
    // Same flow as getByName, keyed by ID.
    RSProductionBundleLink link = target.getByID(aID);
    if (link==null) return null;
    
    RSSchema schema = schemaService.getByID(link.getSchema());
    if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", link.getSchema());
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
    return link;
  }

  @Override
  public List<RSProductionBundleLink> getBySchema(String aSchema) throws RSException {
    // Each link in the target's list is filtered, so the result may be shorter than what is stored
    // for the schema.
    return filter(target.getBySchema(aSchema));
  }

  @Override
  public List<RSProductionBundleLink> getByBundle(String aBundle) throws RSException {
    return filter(target.getByBundle(aBundle));
  }
  
  @Override
  public List<RSProductionBundleLink> getByWorkspace(String aWorkspace) throws RSException {
    return filter(target.getByWorkspace(aWorkspace));
  }
  
  @Override
  public RSProductionBundleLink update(RSProductionBundleLink aLink) throws RSException {
    if (aLink==null) throw new RSAccessDeniedException("access denied -> illegal null-productionbundle-link");
    
    // The stored version is loaded so the check uses the link's current schema; an unknown ID
    // becomes access denied rather than a null result.
    RSProductionBundleLink loaded = target.getByID(aLink.getID());
    if (loaded==null) throw new RSAccessDeniedException("access denied -> unknown productionbundle-link[{{link}}]").code("rs.security.access-denied.unknown-productionbundle-link").add("link", aLink.getID());
    
    RSSchema schema = schemaService.getByID(loaded.getSchema());
    if (schema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", loaded.getSchema());
    
    // Permission is judged on the stored link and its current schema; when aLink names another
    // schema, UPDATE is also required on that schema's workspace.
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded, schema));
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.UPDATE);
    // Example: a link stored under schema A and resubmitted under schema B needs UPDATE on A's
    // path and then on B's path before the target is called.
    if (!loaded.getSchema().equals(aLink.getSchema())) {
      RSSchema newSchema = schemaService.getByID(aLink.getSchema());
      if (newSchema==null) throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", aLink.getSchema());
      RSACLPath newPath = new RSACLPath().path(aclPathBuilder.getPath(aLink, newSchema));
      workspaceACLService.checkAccess(newSchema.getWorkspace(), newPath, RSACLAction.UPDATE);
    }
    return target.update(aLink);
  }

  @Override
  public void getExclusiveLock() throws RSException {
    // Always throws, like getAll.
    throw new RSException("unsupported method call");
  }
  
  public void setTarget(ProductionBundleLinkService aTarget) {
    target = aTarget;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    schemaService = aSchemaService;
  }

  public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
    workspaceACLService = aWorkspaceACLService;
  }

  public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
    aclPathBuilder = aAclPathBuilder;
  }
}
