/*
 * Wraps a ProductionBundleService target with access control. Each supported call loads the bundle
 * or list from target and resolves its schema and schema revision. It then builds an ACL path with
 * aclPathBuilder and asks workspaceACLService to check or vote before returning data or delegating
 * a change. Single-bundle calls throw RSAccessDeniedException when the schema or revision is
 * unknown, and mutating calls also throw when the bundle is unknown. List reads instead silently
 * drop bundles that are not granted READ. Several operations always throw RSException "unsupported
 * method call", and all five collaborators are injected through setters.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class ProductionBundleServiceSecured
 implements ProductionBundleService
{

  /**
   * Service that does the real loading and state changes; delegated calls reach it only after the
   * access check has run.
   */
  private ProductionBundleService target;

  private WorkspaceACLService workspaceACLService;

  private SchemaService schemaService;

  private SchemaRevisionService schemaRevisionService;

  /**
   * Builds the path string from a bundle, its schema revision and its schema; this path is what
   * each check and vote is evaluated on.
   */
  private ACLPathBuilder aclPathBuilder;

  /**
   * Resolves only the first bundle's schema; filter uses it for every bundle in the list. A null
   * or empty list yields null without any lookup.
   */
  private RSSchema getSchema(List<RSProductionBundle> aList)
    throws RSException
  {
    if (aList != null && aList.isEmpty() == false) {
      String schemaID = aList.get(0).getSchema();
      return schemaService.getByID(schemaID);
    }
    return null;
  }

  /**
   * Resolves only the first bundle's revision. filter uses it as an early exit; the loop looks up
   * each bundle's own revision.
   */
  private RSRevision<RSSchemaContent> getSchemaRevision(List<RSProductionBundle> aList)
    throws RSException
  {
    if (aList != null && aList.isEmpty() == false) {
      String schemaRevisionID = aList.get(0).getSchemaRevision();
      return schemaRevisionService.getByID(schemaRevisionID);
    }
    return null;
  }

  /**
   * Throws an RSException coded rs.workspace-acl.unknown when no ACL exists, with the workspace
   * filling the {{workspace}} placeholder, so filter never votes against a null ACL. aSchema must
   * be non-null.
   */
  private RSWorkspaceACL getWorkspaceACL(RSSchema aSchema)
    throws RSException
  {
    RSWorkspaceACL acl = workspaceACLService.getByWorkspace(aSchema.getWorkspace());
    if (acl == null) {
      RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
      e.code("rs.workspace-acl.unknown");
      e.add("workspace", aSchema.getWorkspace());
      throw e;
    }
    return acl;
  }

  /**
   * Returns a new list of the bundles the current user may READ, in input order. A null or empty
   * input, or an unknown first schema or first revision, yields an empty list before any ACL
   * lookup. The ACL, user and action are fetched once and reused for every vote. Example: three
   * bundles where one vote comes back other than GRANTED, so two are returned.
   */
  private List<RSProductionBundle> filter(List<RSProductionBundle> aList)
    throws RSException
  {
    List<RSProductionBundle> list = new ArrayList<RSProductionBundle>();
    
    RSSchema schema = this.getSchema(aList);
    if (schema == null) {
      return list;
    }
    
    RSRevision<RSSchemaContent> schemaRevision = this.getSchemaRevision(aList);
    if (schemaRevision == null) {
      return list;
    }

    // The workspace of the first bundle's schema decides the ACL applied to all bundles in the
    // list.
    RSWorkspaceACL workspaceACL = this.getWorkspaceACL(schema);
    RSACLUser user = workspaceACLService.getCurrentUser();
    RSACLAction action = RSACLAction.READ;

    for (RSProductionBundle next : aList) {
      // Every bundle's path is built with the schema of the first bundle and the bundle's own
      // revision; a bundle whose revision is unknown is dropped.
      RSRevision<RSSchemaContent> nextRevision = schemaRevisionService.getByID(next.getSchemaRevision());
      if (nextRevision == null) {
        continue;
      }
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(next, nextRevision, schema));
      RSACLVote vote = workspaceACLService.vote(workspaceACL, path, user, action);
      // Calling equals on the constant tolerates a null vote, which drops the bundle like any
      // other non-GRANTED result.
      if (RSACLVote.GRANTED.equals(vote)) {
        list.add(next);
      }
    }
    return list;
  }

  /**
   * Returns null with no check when target finds nothing. Otherwise an unknown schema or revision
   * throws RSAccessDeniedException, whose code and parameter fill the message placeholder. The
   * bundle is returned after the workspace READ check.
   */
  @Override
  public RSProductionBundle getByID(String aID)
    throws RSException
  {
    RSProductionBundle bundle = target.getByID(aID);
    if (bundle == null) {
      return null;
    }

    // Both lookups run before either null check, so the revision is fetched even when the schema
    // turns out to be unknown.
    RSSchema schema = schemaService.getByID(bundle.getSchema());
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(bundle.getSchemaRevision());

    if (schema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", bundle.getSchema());
    }
    
    if (schemaRevision == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", bundle.getSchemaRevision());
    }
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(bundle, schemaRevision, schema));
    
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
    
    return bundle;
  }

  /**
   * Applies the same guard sequence as getByID to whichever bundle target reports as productive
   * for the schema; returns null when there is none.
   */
  @Override
  public RSProductionBundle getProductiveBySchema(String aSchema)
    throws RSException
  {
    RSProductionBundle bundle = target.getProductiveBySchema(aSchema);
    if (bundle == null) {
      return null;
    }

    RSSchema schema = schemaService.getByID(bundle.getSchema());
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(bundle.getSchemaRevision());

    if (schema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", bundle.getSchema());
    }
    
    if (schemaRevision == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", bundle.getSchemaRevision());
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(bundle, schemaRevision, schema));
    
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
    
    return bundle;
  }

  /**
   * Applies the same guard sequence as getByID to the bundle target reports as under test for the
   * schema.
   */
  @Override
  public RSProductionBundle getTestBySchema(String aSchema)
    throws RSException
  {
    RSProductionBundle bundle = target.getTestBySchema(aSchema);
    if (bundle == null) {
      return null;
    }

    RSSchema schema = schemaService.getByID(bundle.getSchema());
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(bundle.getSchemaRevision());

    if (schema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", bundle.getSchema());
    }
    
    if (schemaRevision == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", bundle.getSchemaRevision());
    }

    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(bundle, schemaRevision, schema));
    
    workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
    
    return bundle;
  }

  /**
   * Lets target select the bundles, then keeps only those the current user may READ.
   */
  @Override
  public List<RSProductionBundle> getBySchema(String aSchema)
    throws RSException
  {
    return this.filter(target.getBySchema(aSchema));
  }

  @Override
  public List<RSProductionBundle> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases)
    throws RSException
  {
    // Phase selection is left to target; only its result is filtered.
    return this.filter(target.getBySchemaAndPhases(aSchema, aPhases));
  }

  @Override
  public List<RSProductionBundle> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases, boolean aWithoutDeepStructure)
    throws RSException
  {
    // aWithoutDeepStructure is passed through unchanged to target.
    return this.filter(target.getBySchemaAndPhases(aSchema, aPhases, aWithoutDeepStructure));
  }

  @Override
  public List<RSProductionBundle> getBySchemaRevision(String aSchemaRevision)
    throws RSException
  {
    return this.filter(target.getBySchemaRevision(aSchemaRevision));
  }

  @Override
  public List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases)
    throws RSException
  {
    return this.filter(target.getBySchemaRevisionAndPhases(aSchemaRevision, aPhases));
  }

  @Override
  public List<RSProductionBundle> getBySchemaRevisionAndPhases(String aSchemaRevision, Set<RSLifecyclePhase> aPhases, boolean aWithoutDeepStructure)
    throws RSException
  {
    return this.filter(target.getBySchemaRevisionAndPhases(aSchemaRevision, aPhases, aWithoutDeepStructure));
  }

  @Override
  public List<RSProductionBundle> getByTXFormRevisionAndPhases(String aTXFormRevision, Set<RSLifecyclePhase> aPhases)
    throws RSException
  {
    // Throws whatever the arguments are; nothing is delegated.
    throw new RSException("unsupported method call");
  }

  @Override
  public List<RSProductionBundle> getByLibraryRevisionAndPhases(String aLibraryRevision, Set<RSLifecyclePhase> aPhases)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle create(String aSchemaRevision, String aMessage)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  /**
   * Shared guard for mutating calls. It reloads the bundle by ID from target, so the ACL path
   * comes from stored state and not from a caller-supplied object. It throws
   * RSAccessDeniedException for an unknown bundle, schema or revision, then checks aAction on the
   * schema's workspace.
   */
  private void checkAccess(String aID, RSACLAction aAction)
  throws RSException
  {
    RSProductionBundle loaded = target.getByID(aID);
    if (loaded == null) {
      throw new RSAccessDeniedException("access denied -> unknown production-bundle[{{id}}]").code("rs.security.access-denied.unknown-production-bundle").add("id", aID);
    }
    
    RSSchema schema = schemaService.getByID(loaded.getSchema());
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(loaded.getSchemaRevision());

    if (schema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", loaded.getSchema());
    }
    
    if (schemaRevision == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", loaded.getSchemaRevision());
    }
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded, schemaRevision, schema));
    
    workspaceACLService.checkAccess(schema.getWorkspace(), path, aAction);
  }
  
  @Override
  public RSProductionBundle update(RSProductionBundle aBundle, String aMessage)
    throws RSException
  {
    // A null bundle is rejected before getID could be called on it.
    if (aBundle == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-production-bundle");
    }
        
    // The check uses the stored bundle found under aBundle's ID, so edits to schema or revision
    // inside aBundle do not change which path is checked.
    this.checkAccess(aBundle.getID(), RSACLAction.UPDATE);
    return target.update(aBundle, aMessage);
   }
 
  @Override
  public RSProductionBundle switchToGenerated(String aID, String aJobID, String aDataLocator, RSProperties aProperties, String aMessage) throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle switchToGenerating(String aID, String aJobID, String aMessage)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle switchToScheduled(String aID, String aJobID, String aMessage)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle switchToRejectedByDesign(String aID, String aMessage)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle switchToRejectedByProduction(String aID, RSProperties aProperties, String aMessage)
    throws RSException
  {
    // Rejection by production is guarded with the TEST action, the same action as switchToTest.
    this.checkAccess(aID, RSACLAction.TEST);
    return target.switchToRejectedByProduction(aID, aProperties, aMessage);
  }

  @Override
  public RSProductionBundle switchToTest(String aID, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.TEST);
    return target.switchToTest(aID, aMessage);
  }

  @Override
  public RSProductionBundle switchToProduction(String aID, String aMessage)
    throws RSException
  {
    // The production moves (this switch, setProductive, scheduler set and reset, error and
    // deprecated) each require PRODUCTION on the stored bundle's path.
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.switchToProduction(aID, aMessage);
  }

  @Override
  public RSProductionBundle setProductive(String aID, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.setProductive(aID, aMessage);
  }

  @Override
  public RSProductionBundle setProductiveScheduler(String aID, Date aDate, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.setProductiveScheduler(aID, aDate, aMessage);
  }

  @Override
  public RSProductionBundle resetProductiveScheduler(String aID, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.resetProductiveScheduler(aID, aMessage);
  }

  @Override
  public RSProductionBundle applyProductiveScheduler(String aID, String aMessage)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public RSProductionBundle switchToError(String aID, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.switchToError(aID, aMessage);
  }

  @Override
  public RSProductionBundle switchToDeprecated(String aID, String aMessage)
    throws RSException
  {
    this.checkAccess(aID, RSACLAction.PRODUCTION);
    return target.switchToDeprecated(aID, aMessage);
  }

  /**
   * Performs the checks inline because the required action depends on the stored status. A bundle
   * in TEST needs only the TEST action; a bundle in any other status, for example REJECTED, needs
   * PRODUCTION.
   */
  @Override
  public RSProductionBundle switchToAccepted(String aID, String aMessage)
    throws RSException
  {
    RSProductionBundle loaded = target.getByID(aID);
    if (loaded == null) {
      throw new RSAccessDeniedException("access denied -> unknown production-bundle[{{id}}]").code("rs.security.access-denied.unknown-production-bundle").add("id", aID);
    }
    
    RSSchema schema = schemaService.getByID(loaded.getSchema());
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(loaded.getSchemaRevision());

    if (schema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", loaded.getSchema());
    }
    
    if (schemaRevision == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", loaded.getSchemaRevision());
    }
    
    RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded, schemaRevision, schema));
    
    // Calling equals on the constant tolerates a null status, which falls through to the
    // PRODUCTION check.
    if (RSProductionBundleStatus.TEST.equals(loaded.getStatus())) {
      workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.TEST);
    }
    else {
      workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.PRODUCTION);
    }

    return target.switchToAccepted(aID, aMessage);
  }

  @Override
  public RSProductionBundle switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase)
    throws RSException
  {
    // A lifecycle phase change is guarded with the DELETE action.
    this.checkAccess(aID, RSACLAction.DELETE);
    return target.switchToLifecyclePhase(aID, aPhase);
  }

  @Override
  public void delete(String aID)
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  @Override
  public void getExclusiveLock()
    throws RSException
  {
    throw new RSException("unsupported method call");
  }

  /**
   * The setters do no null checks; the methods above dereference each of the five collaborators
   * without checking, so all must be set before any call.
   */
  public void setTarget(ProductionBundleService aTarget)
  {
    target = aTarget;
  }

  public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService)
  {
    workspaceACLService = aWorkspaceACLService;
  }

  public void setSchemaService(SchemaService aSchemaService)
  {
    schemaService = aSchemaService;
  }

  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService)
  {
    schemaRevisionService = aSchemaRevisionService;
  }

  public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder)
  {
    aclPathBuilder = aAclPathBuilder;
  }
}
