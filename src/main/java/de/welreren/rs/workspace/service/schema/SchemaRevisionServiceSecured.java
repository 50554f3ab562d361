/*
 * Wraps another SchemaRevisionService and puts workspace ACL checks in front of the calls it
 * delegates. For a single revision, it loads the stored revision from the target and resolves its
 * schema through the schema service. It then builds an ACL path from the revision and schema and
 * asks the workspace ACL service to check an action in the schema's workspace before forwarding.
 * List lookups are forwarded first, and the results are then filtered down to revisions the
 * current user may READ. Status transitions are checked by walking the workflow's shortest path
 * between statuses and requiring the action mapped to each state entered; several methods refuse
 * every call outright.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.ActionResult;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SchemaRevisionServiceSecured implements SchemaRevisionService {
  
  /**
   * Delegate that performs the real work once a check passes; it is also the source of the stored
   * revision every id-based check inspects, so it must be set before any call.
   */
  private SchemaRevisionService target;

  /**
   * Resolves a revision's descriptor to its schema, which supplies both the workspace for the
   * check and an input to the ACL path.
   */
  private SchemaService                     schemaService;
  /**
   * Performs the throwing checks and the non-throwing votes, and supplies the current user for
   * filtering.
   */
  private WorkspaceACLService               workspaceACLService;
  /**
   * Turns a revision and its schema into the path string wrapped in RSACLPath for each check.
   */
  private ACLPathBuilder                    aclPathBuilder;
  /**
   * Supplies the shortest status path between two revision statuses, which drives transition
   * checks.
   */
  private RSWorkFlow<RSRevisionStatus> workFlow;

  
  /**
   * Maps a status path to the ACL actions it needs. Each state after the first adds one action to
   * the all-required set, and this method adds nothing to the one-required set. Example: [EDIT,
   * TEST, ACCEPTED] yields UPDATE for TEST and PRODUCTION for ACCEPTED. A null path or one with
   * fewer than two entries throws a RuntimeException.
   */
  private ActionResult getRequiredActions(List<RSRevisionStatus> aStates) {
    ActionResult tResult = new ActionResult();
    if ((aStates == null) || (aStates.size() < 2)) {
      throw new RuntimeException("internal error : at least two states expected");
    }
    RSRevisionStatus tActual;
    // Index 0 is the starting status, which the revision already holds, so only states being
    // entered cost rights.
    for (int i = 1; i < aStates.size(); i++) {
      tActual = aStates.get(i);
      switch (tActual) {
      case EDIT:
        tResult.addToAllRequired(RSACLAction.UPDATE);
        break;
      case TEST:
        tResult.addToAllRequired(RSACLAction.UPDATE);
        break;
      case ACCEPTED:
        tResult.addToAllRequired(RSACLAction.PRODUCTION);
        break;
      case REJECTED:
        tResult.addToAllRequired(RSACLAction.UPDATE);
        break;
      case DEPRECATED:
        tResult.addToAllRequired(RSACLAction.PRODUCTION);
        break;
      // A status with no mapping stops the whole check with a RuntimeException instead of passing
      // with no rights required.
      default:
        throw new RuntimeException("unknown status[" + tActual + "]");
      }
    }
    return tResult;    
  }

  /**
   * Looks up the ACL for the schema's workspace. A null result becomes an RSException carrying a
   * code, with the workspace value bound to the {{workspace}} placeholder.
   */
  private RSWorkspaceACL getWorkspaceACL(RSSchema aSchema) throws RSException {
    RSWorkspaceACL tResult = workspaceACLService.getByWorkspace(aSchema.getWorkspace());
    if (tResult == null) {
      RSException tEx = new RSException("no workspace-acl for workspace[{{workspace}}]");
      tEx.code("rs.workspace-acl.unknown");
      tEx.add("workspace", aSchema.getWorkspace());
      throw tEx;
    }
    return tResult;
  }
  
  /**
   * Keeps only revisions the current user is voted READ on, in input order. A null list gives an
   * empty list. A revision whose schema cannot be found is skipped silently, while a workspace
   * with no ACL throws and aborts the whole listing. The current user is fetched once before the
   * loop and reused for every vote.
   */
  private List<RSRevision<RSSchemaContent>> filter(List<RSRevision<RSSchemaContent>> aList) throws RSException {
    List<RSRevision<RSSchemaContent>> tResult = new ArrayList<RSRevision<RSSchemaContent>>();
    if (aList == null) return tResult;
    RSSchema tSchema;
    RSWorkspaceACL tWorkspaceACL;
    RSACLUser tCurrentUser = workspaceACLService.getCurrentUser();
    RSACLAction tAction = RSACLAction.READ;
    RSACLPath tPath;
    RSACLVote tVote;
    for (RSRevision<RSSchemaContent> tActual : aList) {
      tSchema = schemaService.getByID(tActual.getDescriptor());
      if (tSchema == null) continue;
      tWorkspaceACL = getWorkspaceACL(tSchema);
      tPath = new RSACLPath().path(aclPathBuilder.getPath(tActual, tSchema));
      tVote = workspaceACLService.vote(tWorkspaceACL, tPath, tCurrentUser, tAction);
      // only respect granted! loosing able to read is insecure !!!
      if (RSACLVote.GRANTED.equals(tVote)) {
        tResult.add(tActual);
      }
    }
    return tResult;
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#copy(java.lang.String, java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> copy(String aID, String aVersion) throws RSException {
    // An unknown id is reported as access denied rather than as absent, with the id bound to
    // {{rev}}.
    RSRevision<RSSchemaContent> tRate = target.getByID(aID);
    if (tRate == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", aID);
    }
    RSSchema tSchema = schemaService.getByID(tRate.getDescriptor());
    if (tSchema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", tRate.getDescriptor());
    }
    // The version is set on the fetched revision before the path is built, so CREATE is checked
    // against the path the copy will have under the new version.
    tRate.setVersion(aVersion);
    RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(tRate, tSchema));
    workspaceACLService.checkAccess(tSchema.getWorkspace(), tPath, RSACLAction.CREATE);
    // The target is called by id and version and performs the copy itself; the revision modified
    // above is not passed on.
    return target.copy(aID, aVersion);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#create(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> create(RSRevision<RSSchemaContent> aRevision) throws RSException {
    // A null revision is rejected before the schema lookup, which would otherwise dereference it.
    if (aRevision == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-schema-revision");
    }
    RSSchema tSchema = schemaService.getByID(aRevision.getDescriptor());
    if (tSchema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", aRevision.getDescriptor());
    }
    // The path comes from the caller-supplied revision, because there is no stored one yet to
    // consult.
    RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(aRevision, tSchema));
    workspaceACLService.checkAccess(tSchema.getWorkspace(), tPath, RSACLAction.CREATE);
    return target.create(aRevision);
  }
  
  /**
   * Checks rights for moving from one status to another. Any exception from the workflow becomes a
   * RuntimeException naming both statuses. Every action in the all-required set must pass, and the
   * first denial propagates. Of the one-required set, at least one must pass.
   */
  private void checkAccessRequiredActionsForTransition(RSRevisionStatus aFrom, RSRevisionStatus aTo, String aWorkspace, RSACLPath aPath) throws RSException {
    List<RSRevisionStatus> tStates;
    try {
      tStates = workFlow.getShortestTransitionPath(aFrom, aTo);
    }
    catch(Exception ex) {
      throw new RuntimeException("internal error : could not calculate transition from[" + aFrom.toString() + "] to[" + aTo.toString() + "]");
    }
    ActionResult tRights = getRequiredActions(tStates);
    for (RSACLAction tActual : tRights.getAllRequired()) {
      workspaceACLService.checkAccess(aWorkspace, aPath, tActual);
    }
    // Example: with one-required actions {UPDATE, PRODUCTION}, a denied UPDATE followed by a
    // granted PRODUCTION sets the flag and passes. If both are denied, the exception from the last
    // attempt is rethrown.
    boolean tOneIsGranted = false;
    RSException tEx = null;
    for (RSACLAction tActual : tRights.getOneRequired()) {
      try {
        workspaceACLService.checkAccess(aWorkspace, aPath, tActual);
        tOneIsGranted = true;
      }
      catch(RSException ex) {
        tEx = ex;
      }
    }
    // The null check means an empty one-required set passes, which is the case for every result
    // getRequiredActions builds.
    if (!tOneIsGranted && (tEx != null)) {
      throw tEx;
    }
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#createAndTest(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> createAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException {
    // Needs CREATE for the new revision plus the rights for the EDIT-to-TEST transition, because
    // the revision is created and moved to test in one call.
    if (aRevision == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-schema-revision");
    }
    RSSchema tSchema = schemaService.getByID(aRevision.getDescriptor());
    if (tSchema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", aRevision.getDescriptor());
    }
    RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(aRevision, tSchema));
    workspaceACLService.checkAccess(tSchema.getWorkspace(), tPath, RSACLAction.CREATE);
    // The new revision is treated as starting in EDIT, so with the current mapping this adds an
    // UPDATE check for entering TEST.
    checkAccessRequiredActionsForTransition(RSRevisionStatus.EDIT, RSRevisionStatus.TEST, tSchema.getWorkspace(), tPath);
    return target.createAndTest(aRevision);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#delete(java.lang.String)
   */
  @Override
  public void delete(String aID) throws RSException {
    // Not offered through this wrapper: every call throws before reaching the target.
    throw new RSException("unsupported method call");
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getByID(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> getByID(String aID) throws RSException {
    // Unlike the id-based checks, an unknown id returns null instead of throwing. A missing schema
    // still throws access denied, and a READ denial throws rather than being filtered out.
    RSRevision<RSSchemaContent> tRate = target.getByID(aID);
    if (tRate == null) return null;
    RSSchema tSchema = schemaService.getByID(tRate.getDescriptor());
    if (tSchema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", tRate.getDescriptor());
    }
    RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(tRate, tSchema));
    workspaceACLService.checkAccess(tSchema.getWorkspace(), tPath, RSACLAction.READ);
    return tRate;
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getBySchema(java.lang.String)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getBySchema(String aSchema) throws RSException {
    // The target's whole result is loaded first and then reduced by filter, so callers see only
    // readable revisions.
    return filter(target.getBySchema(aSchema));
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getBySchemaAndPhases(java.lang.String, java.util.Set)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases) throws RSException {
    return filter(target.getBySchemaAndPhases(aSchema, aPhases));
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getBySchemaAndPhases(java.lang.String, java.util.Set, boolean)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getBySchemaAndPhases(String aSchema, Set<RSLifecyclePhase> aPhases, boolean aEmptyContent) throws RSException {
    return filter(target.getBySchemaAndPhases(aSchema, aPhases, aEmptyContent));
  }

  /**
   * Shared check for id-based operations. The path and schema always come from the revision stored
   * in the target, not from any object the caller passes. An unknown id or schema is reported as
   * access denied.
   */
  private void checkAccess(String aID, RSACLAction aAction) throws RSException {
    RSRevision<RSSchemaContent> tRate = target.getByID(aID);
    if (tRate == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{rev}}]").code("rs.security.access-denied.unknown-schema-revision").add("rev", aID);
    }
    RSSchema tSchema = schemaService.getByID(tRate.getDescriptor());
    if (tSchema == null) {
      throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", tRate.getDescriptor());
    }
    RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(tRate, tSchema));
    workspaceACLService.checkAccess(tSchema.getWorkspace(), tPath, aAction);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToEdit(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToEdit(String aID) throws RSException {
    // Entering EDIT, TEST or REJECTED needs UPDATE, matching the mapping in getRequiredActions for
    // those states.
    checkAccess(aID, RSACLAction.UPDATE);
    return target.switchToEdit(aID);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToRejectedByDesign(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToRejectedByDesign(String aID) throws RSException {
    checkAccess(aID, RSACLAction.UPDATE);
    return target.switchToRejectedByDesign(aID);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToTest(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToTest(String aID) throws RSException {
    checkAccess(aID, RSACLAction.UPDATE);
    return target.switchToTest(aID);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToDeprecated(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToDeprecated(String aID) throws RSException {
    // Entering DEPRECATED or ACCEPTED needs PRODUCTION, again matching getRequiredActions.
    checkAccess(aID, RSACLAction.PRODUCTION);
    return target.switchToDeprecated(aID);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToAcceptedByDesign(java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToAcceptedByDesign(String aID) throws RSException {
    checkAccess(aID, RSACLAction.PRODUCTION);
    return target.switchToAcceptedByDesign(aID);
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#update(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> update(RSRevision<RSSchemaContent> aRevision) throws RSException {
    // A null revision raises a plain RSException here, not RSAccessDeniedException as in
    // createAndTest and updateAndTest.
    if (aRevision == null) {
      throw new RSException("access denied -> illegal null-schema-revision");
    }
    // The check uses only the id, so rights are judged on the stored revision's schema and path,
    // not on what the incoming revision claims.
    checkAccess(aRevision.getID(), RSACLAction.UPDATE);
    return target.update(aRevision);
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#updateLocked(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> updateLocked(RSRevision<RSSchemaContent> aRevision) throws RSException {
    if (aRevision == null) {
      throw new RSException("access denied -> illegal null-schema-revision");
    }
    checkAccess(aRevision.getID(), RSACLAction.UPDATE);
    return target.updateLocked(aRevision);
  }
  
  /**
   * Builds a callback that checks transition rights from a revision's own current status to
   * aTargetStatus. It is handed to the target's two-argument update-and-test calls, so the status
   * checked is the one on the revision the target passes in. It returns null and signals denial
   * only by throwing.
   */
  private RSCallable<RSRevision<RSSchemaContent>, Void> isAccessGranted(final RSRevisionStatus aTargetStatus) {
    return new RSCallable<RSRevision<RSSchemaContent>, Void>() {
      @Override
      public Void call(RSRevision<RSSchemaContent> aRevision) throws RSException {
        if (aRevision == null) {
          throw new RSAccessDeniedException("access denied -> unknown schema-revision[{{id}}]").code("rs.security.access-denied.unknown-schema-revision");
        }
        RSSchema tSchema = schemaService.getByID(aRevision.getDescriptor());
        if (tSchema == null) {
          throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]").code("rs.security.access-denied.unknown-schema").add("schema", aRevision.getDescriptor());
        }
        RSACLPath tPath = new RSACLPath().path(aclPathBuilder.getPath(aRevision, tSchema));
        // The starting status is read from the revision given to the callback, so the rights
        // required depend on the workflow path from whatever status that revision holds.
        checkAccessRequiredActionsForTransition(aRevision.getStatus(), aTargetStatus, tSchema.getWorkspace(), tPath);
        return null;
      }
    };
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#updateAndTest(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> updateAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException {
    if (aRevision == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-schema-revision");
    }
    // UPDATE is checked up front on the stored revision. The transition into TEST is checked later
    // through the callback, when the target supplies the revision.
    checkAccess(aRevision.getID(), RSACLAction.UPDATE);
    return target.updateAndTest(aRevision, isAccessGranted(RSRevisionStatus.TEST));
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#updateAndTest(de.welreren.rs.workspace.api.RSRevision, de.welreren.rs.core.api.RSCallable)
   */
  @Override
  public RSRevision<RSSchemaContent> updateAndTest(RSRevision<RSSchemaContent> aRevision, RSCallable<RSRevision<RSSchemaContent>, Void> aCallable) throws RSException {
    // Callers cannot supply their own callback: this overload always throws, and the one-argument
    // form is the only route that injects isAccessGranted.
    throw new RSException("unsupported method call");
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#updateLockedAndTest(de.welreren.rs.workspace.api.RSRevision)
   */
  @Override
  public RSRevision<RSSchemaContent> updateLockedAndTest(RSRevision<RSSchemaContent> aRevision) throws RSException {
    if (aRevision == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-schema-revision");
    }
    checkAccess(aRevision.getID(), RSACLAction.UPDATE);
    // Same two-stage check as updateAndTest, applied to the locked variant.
    return target.updateLockedAndTest(aRevision, isAccessGranted(RSRevisionStatus.TEST));
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#updateLockedAndTest(de.welreren.rs.workspace.api.RSRevision, de.welreren.rs.core.api.RSCallable)
   */
  @Override
  public RSRevision<RSSchemaContent> updateLockedAndTest(RSRevision<RSSchemaContent> aRevision, RSCallable<RSRevision<RSSchemaContent>, Void> aCallable) throws RSException {
    throw new RSException("unsupported method call");
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToAcceptedByProduction(java.lang.String, java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToAcceptedByProduction(String aID, String aProductionBundle) throws RSException {
    // Both production-driven status switches refuse every call through this wrapper.
    throw new RSException("unsupported method call");
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToRejectedByProduction(java.lang.String, java.lang.String)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToRejectedByProduction(String aID, String aProductionBundle) throws RSException {
    throw new RSException("unsupported method call");
  }


  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#protractLocks(java.lang.String, java.util.List)
   */
  @Override
  public void protractLocks(String aID, List<String> aLocks) throws RSException {
    // Each lock operation below requires UPDATE on the stored revision, checked before the target
    // sees the lock list.
    checkAccess(aID, RSACLAction.UPDATE);
    target.protractLocks(aID, aLocks);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#checkLocks(java.lang.String, java.util.List)
   */
  @Override
  public void checkLocks(String aID, List<String> aLocks) throws RSException {
    checkAccess(aID, RSACLAction.UPDATE);
    target.checkLocks(aID, aLocks);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#lock(java.lang.String, boolean)
   */
  @Override
  public RSRevision<RSSchemaContent> lock(String aID, boolean aRemoteCall) throws RSException {
    checkAccess(aID, RSACLAction.UPDATE);
    return target.lock(aID, aRemoteCall);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#relock(de.welreren.rs.workspace.api.RSRevision, boolean)
   */
  @Override
  public RSRevision<RSSchemaContent> relock(RSRevision<RSSchemaContent> aRevision, boolean aRemoteCall) throws RSException {
    if (aRevision == null) {
      throw new RSAccessDeniedException("access denied -> illegal null-schema-revision");
    }
    checkAccess(aRevision.getID(), RSACLAction.UPDATE);
    return target.relock(aRevision, aRemoteCall);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#releaseLocks(java.lang.String, java.util.List)
   */
  @Override
  public RSRevision<RSSchemaContent> releaseLocks(String aID, List<String> aLocks) throws RSException {
    checkAccess(aID, RSACLAction.UPDATE);
    return target.releaseLocks(aID, aLocks);
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getLocksOwners(java.lang.String)
   */
  @Override
  public List<String> getLocksOwners(String aID) throws RSException {
    // Listing lock owners requires UPDATE, not READ.
    checkAccess(aID, RSACLAction.UPDATE);
    return target.getLocksOwners(aID);
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#importResources(java.lang.String)
   */
  @Override
  public List<RSResource<? extends RSResourceContent>> importResources(String aDataLocator) throws RSException {
    // FIXME check access!
    return target.importResources(aDataLocator);
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#switchToLifecyclePhase(java.lang.String, de.welreren.rs.workspace.api.RSLifecyclePhase)
   */
  @Override
  public RSRevision<RSSchemaContent> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
    // Changing the lifecycle phase requires DELETE whatever phase is requested.
    checkAccess(aID, RSACLAction.DELETE);
    return target.switchToLifecyclePhase(aID, aPhase);
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getByReferencesToTXFormRevision(java.lang.String)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevision(String aTXFormRevision) throws RSException {
    // The single-reference lookups throw, while the list-based forms below are forwarded and
    // filtered for READ.
    throw new RSException("unsupported method call");
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getByReferencesToTXFormRevisions(java.util.List)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getByReferencesToTXFormRevisions(List<String> aTXFormRevisions) throws RSException {
    // Revisions referencing any of the given form revisions are fetched, and only readable ones
    // are returned.
    return filter(target.getByReferencesToTXFormRevisions(aTXFormRevisions));
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getByReferencesToLibraryRevision(java.lang.String)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevision(String aLibraryRevision) throws RSException {
    throw new RSException("unsupported method call");
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getByReferencesToLibraryRevisions(java.util.List)
   */
  @Override
  public List<RSRevision<RSSchemaContent>> getByReferencesToLibraryRevisions(List<String> aLibraryRevisions) throws RSException {
    // Same forward-then-filter pattern for library references.
    return filter(target.getByReferencesToLibraryRevisions(aLibraryRevisions));
  }
  
  /* (non-Javadoc)
   * @see de.welreren.rs.workspace.api.schema.SchemaRevisionService#getExclusiveLock()
   */
  @Override
  public void getExclusiveLock() throws RSException {
    // Exclusive locking is not available through this wrapper.
    throw new RSException("unsupported method call");
  }

  /**
   * The setters wire this wrapper. All five dependencies are dereferenced without null checks, so
   * each must be set before the matching method is used.
   */
  public void setTarget(SchemaRevisionService aTarget) {
    target = aTarget;
  }

  public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
    workspaceACLService = aWorkspaceACLService;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    schemaService = aSchemaService;
  }

  public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
    aclPathBuilder = aAclPathBuilder;
  }

  /**
   * The workflow is needed only for transition checks in createAndTest and the update-and-test
   * callbacks.
   */
  public void setWorkFlow(RSWorkFlow<RSRevisionStatus> aWorkFlow) {
    workFlow = aWorkFlow;
  }
}
