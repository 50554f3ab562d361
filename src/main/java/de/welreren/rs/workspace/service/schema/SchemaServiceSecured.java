/*
 * Guards a delegate SchemaService with workspace ACL checks before passing calls on to it.
 * Single-schema operations build an ACL path for the schema and call checkAccess against its
 * workspace with the action they need, and they delegate only once that returns normally. List
 * queries instead fetch from the delegate first and keep each schema whose READ vote for the
 * current user is GRANTED. The target, ACL service and path builder are injected through setters
 * and used without null checks, so all three must be set before any checked method runs.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SchemaServiceSecured implements SchemaService {
   /******************************************************************************************************************
    * Attributes
    ******************************************************************************************************************/
   /** the real service */
    private SchemaService target;
   /** the workspace acl service */
    private WorkspaceACLService workspaceACLService;
    /** the acl path builder */
     private ACLPathBuilder aclPathBuilder;
     
   /******************************************************************************************************************
    * Members
    ******************************************************************************************************************/
  /**
    * get the configured workspace-acl from the given workspace.
    * @param aWorkspaceID the workspace id.
    * @return the ACL. 
    * @throws RSException on error.
    */
    private RSWorkspaceACL getWorkspaceACL(String aWorkspaceID) throws RSException {
      // Looks up the ACL configured for the workspace. A missing one becomes an RSException with
      // code rs.workspace-acl.unknown and the workspace id as its placeholder value, so callers
      // never receive a null ACL.
      RSWorkspaceACL acl = workspaceACLService.getByWorkspace(aWorkspaceID);
      if (acl == null) {
        RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
        e.code("rs.workspace-acl.unknown");
        e.add("workspace", aWorkspaceID);
        throw e;
      }
      return acl;
    }

    /**
     * Builds a new list of the schemas the current user may read and leaves the input untouched; a
     * null or empty input gives an empty list without any ACL lookup. The ACL and user are fetched
     * once and reused for every vote, and input order is kept: if b is not granted, [a, b, c]
     * gives [a, c].
     */
    private List<RSSchema> filter(List<RSSchema> aList) throws RSException {
      List<RSSchema> list = new ArrayList<RSSchema>();
      if (aList == null || aList.isEmpty()) {
        return list;
      }
      // all schemas are checked against the acl of the first schema's workspace
      String workspaceID = aList.get(0).getWorkspace();
      RSWorkspaceACL workspaceACL = getWorkspaceACL(workspaceID);
      RSACLUser user = workspaceACLService.getCurrentUser();
      RSACLAction action = RSACLAction.READ;
      Iterator<RSSchema> iter = aList.iterator();
      while (iter.hasNext()) {
        RSSchema next = iter.next();
        // Each schema gets its own ACL path, so votes can differ between schemas under one
        // workspace ACL.
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(next));
        RSACLVote vote = workspaceACLService.vote(workspaceACL, path, user, action);
        // Only an explicit GRANTED keeps the schema; any other vote, including null, drops it
        // without raising an error.
        if (RSACLVote.GRANTED.equals(vote)) {
          list.add(next);
        }
      }
      return list;
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#getByID(java.lang.String)
     */
    public RSSchema getByID(String aID) throws RSException {
      RSSchema schema = target.getByID(aID);
      // An unknown ID returns null before any ACL check, since there is no workspace to check
      // against.
      if (schema == null) {
        return null;
      }
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(schema));
      // The schema is returned only after the READ check on its own workspace and path returns
      // normally.
      workspaceACLService.checkAccess(schema.getWorkspace(), path, RSACLAction.READ);
      return schema;
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#getByWorkspace(java.lang.String)
     */
    public List<RSSchema> getByWorkspace(String aWorkspace) throws RSException {
      // The delegate's result goes through filter, so unreadable schemas are dropped rather than
      // reported.
      return filter(target.getByWorkspace(aWorkspace));
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#getByWorkspaceAndPhases(java.lang.String, java.util.Set)
     */
    public List<RSSchema> getByWorkspaceAndPhases(String aWorkspace, Set<RSLifecyclePhase> aPhases) throws RSException {
      // Same filtering as getByWorkspace, applied after the delegate has narrowed the list to the
      // given phases.
      return filter(target.getByWorkspaceAndPhases(aWorkspace, aPhases));
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#create(de.welreren.rs.workspace.api.RSSchema)
     */
    public RSSchema create(RSSchema aSchema) throws RSException {
      // A null schema is rejected as access denied, because building a path and reading the
      // workspace need a schema.
      if (aSchema == null) {
        throw new RSAccessDeniedException("access denied -> illegal null-schema");
      }
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aSchema));
      // CREATE is checked against the incoming schema's workspace and path, since nothing is
      // stored yet.
      workspaceACLService.checkAccess(aSchema.getWorkspace(), path, RSACLAction.CREATE);
      return target.create(aSchema);
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#update(de.welreren.rs.workspace.api.RSSchema)
     */
    public RSSchema update(RSSchema aSchema) throws RSException {
      if (aSchema == null) {
        throw new RSAccessDeniedException("access denied -> illegal null-schema");
      }
      // The stored schema is loaded by the incoming ID so UPDATE is checked against where the
      // schema lives now, not the values in the request; a request moving schema 30 into workspace
      // 3 is checked against workspace 1.
      RSSchema loaded = target.getByID(aSchema.getID());
      // An ID with no stored schema is reported as access denied with code
      // rs.security.access-denied.unknown-schema, not as not-found.
      if (loaded == null) {
        RSAccessDeniedException re = new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]");
        re.code("rs.security.access-denied.unknown-schema");
        re.add("schema", aSchema.getID());
        throw re;
      }
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded));
      workspaceACLService.checkAccess(loaded.getWorkspace(), path, RSACLAction.UPDATE);
      // The incoming schema, not the loaded one, is what the delegate writes.
      return target.update(aSchema);
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#delete(java.lang.String)
     */
    public void delete(String aID) throws RSException {
      // Not implemented
      throw new RSException("unsupported method call");
    }
    
    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#switchToLifecyclePhase(java.lang.String, de.welreren.rs.workspace.api.RSLifecyclePhase)
     */
    public RSSchema switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
      // As in update, the stored schema is loaded first and an unknown ID raises the same
      // access-denied error.
      RSSchema loaded = target.getByID(aID);
      if (loaded == null) {
        RSAccessDeniedException re = new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]");
        re.code("rs.security.access-denied.unknown-schema");
        re.add("schema", aID);
        throw re;
      }
      RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded));
      // Switching the lifecycle phase requires the DELETE action, not UPDATE.
      workspaceACLService.checkAccess(loaded.getWorkspace(), path, RSACLAction.DELETE);
      return target.switchToLifecyclePhase(aID, aPhase);
    }

    /**
     * @see de.welreren.rs.workspace.api.schema.SchemaService#getExclusiveLock()
     */
    public void getExclusiveLock() throws RSException {
      // Not implemented
      throw new RSException("unsupported method call");
    }

  /******************************************************************************************************************
   * Setter / Getter
   ******************************************************************************************************************/
    public void setTarget(SchemaService aTarget) {
      this.target = aTarget;
    }

    public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
      this.workspaceACLService = aWorkspaceACLService;
    }

    public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
      this.aclPathBuilder = aAclPathBuilder;
    }

}
