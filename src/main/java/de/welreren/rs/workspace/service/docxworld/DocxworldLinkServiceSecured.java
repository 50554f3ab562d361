/*
 * Wraps another DocxworldLinkService and checks workspace ACLs before each call reaches it. For
 * one link, it looks up the schema the link names, builds an ACL path from the link and schema,
 * and checks the action against the schema's workspace. Single-link reads, create, delete and
 * update check first and then pass through. List lookups fetch from the target first and keep only
 * the links the current user may read. None of the methods checks its four collaborators for null,
 * so all must be set before the service is used.
 */
package de.welreren.rs.workspace.service.docxworld;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;

public class DocxworldLinkServiceSecured implements DocxworldLinkService {

    /**
     * Undecorated service that does the real work; every call that passes its check ends here, and
     * its getByID also loads the stored link for delete and update.
     */
    private DocxworldLinkService target;
    private SchemaService schemaService;
    private WorkspaceACLService workspaceACLService;
    private ACLPathBuilder aclPathBuilder;

    /**
     * Resolves the ACL context of the schema's workspace, so callers never get null. A missing
     * context becomes an RSException with code rs.workspace-acl.unknown and the workspace as
     * parameter.
     */
    private RSWorkspaceACL getWorkspaceACL(RSSchema aSchema) throws RSException {
        RSWorkspaceACL ctx = workspaceACLService.getByWorkspace(aSchema.getWorkspace());
        if (ctx == null) {
            RSException ise = new RSException("no workspace-acl for workspace[{{workspace}}]");
            ise.code("rs.workspace-acl.unknown");
            ise.add("workspace", aSchema.getWorkspace());
            throw ise;
        }
        return ctx;
    }

    /**
     * Keeps the links the current user may READ, in their original order. The user is fetched once
     * for the whole list, but each link's schema, ACL context and path are resolved on their own.
     * An unknown schema or a workspace without ACL aborts the whole call instead of skipping that
     * link. An empty input gives a new empty list.
     */
    private List<RSDocxworldLink> filter(List<RSDocxworldLink> aList) throws RSException {
        List<RSDocxworldLink> result = new ArrayList<RSDocxworldLink>();
        RSACLUser user = workspaceACLService.getCurrentUser();
        RSACLAction action = RSACLAction.READ;

        for (RSDocxworldLink link : aList) {
            RSSchema schema = schemaService.getByID(link.getSchema());
            if (schema == null) {
                throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                        .code("rs.security.access-denied.unknown-schema")
                        .add("schema", link.getSchema());
            }
            RSWorkspaceACL ctx = getWorkspaceACL(schema);
            RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(link, schema));

            RSACLVote vote = workspaceACLService.vote(ctx, aclPath, user, action);
            // Only an explicit GRANTED keeps the link; any other vote, null included, drops it
            // silently. Calling equals on the constant keeps a null vote from throwing.
            if (RSACLVote.GRANTED.equals(vote)) {
                result.add(link);
            }
        }
        return result;
    }

    @Override
    public RSDocxworldLink create(RSDocxworldLink aLink) throws RSException {
        // A null link is reported as an access denial before any lookup, since its schema ID is
        // needed to build the path.
        if (aLink == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-docxworld-link");
        }

        RSSchema schema = schemaService.getByID(aLink.getSchema());
        if (schema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", aLink.getSchema());
        }

        // check the create-access for the given workspace of the schema 
        RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(aLink, schema));
        // The check gets the workspace ID, not an ACL context as in filter. Its return value is
        // not used, and target.create runs right after it.
        workspaceACLService.checkAccess(schema.getWorkspace(), aclPath, RSACLAction.CREATE);

        return target.create(aLink);
    }

    @Override
    public void delete(String aID) throws RSException {
        // The link is loaded from the unsecured target only to learn its schema. An unknown ID
        // returns at once without any check, so deleting a missing link does nothing.
        RSDocxworldLink link = target.getByID(aID);
        if (link == null) {
            return;
        }

        RSSchema schema = schemaService.getByID(link.getSchema());
        if (schema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", link.getSchema());
        }

        // check the delete-access for the given workspace of the schema 
        RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
        workspaceACLService.checkAccess(schema.getWorkspace(), aclPath, RSACLAction.DELETE);

        target.delete(aID);
    }

    @Override
    public List<RSDocxworldLink> getAll() throws RSException {
        // Always fails, whoever calls it; listing goes through the schema, bundle or workspace
        // lookups, which filter their results.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSDocxworldLink getByContract(String aContract) throws RSException {
        // A contract with no link gives null with no access check; a found link is returned only
        // after the READ check.
        RSDocxworldLink link = target.getByContract(aContract);
        if (link == null) {
            return null;
        }

        RSSchema schema = schemaService.getByID(link.getSchema());
        if (schema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", link.getSchema());
        }

        // check the read-access for the given workspace of the schema 
        RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
        workspaceACLService.checkAccess(schema.getWorkspace(), aclPath, RSACLAction.READ);

        return link;
    }

    @Override
    public RSDocxworldLink getByID(String aID) throws RSException {
        // Same flow as getByContract: a missing ID gives null, and a found link goes through a
        // READ check on its schema's workspace.
        RSDocxworldLink link = target.getByID(aID);
        if (link == null) {
            return null;
        }

        RSSchema schema = schemaService.getByID(link.getSchema());
        if (schema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", link.getSchema());
        }

        // check the read-access for the given workspace of the schema 
        RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(link, schema));
        workspaceACLService.checkAccess(schema.getWorkspace(), aclPath, RSACLAction.READ);

        return link;
    }

    @Override
    public List<RSDocxworldLink> getBySchema(String aSchema) throws RSException {
        // Returns only the permitted subset of the target's list. For example, if the target
        // returns 3 links and only one is voted GRANTED, 1 link comes back.
        return filter(target.getBySchema(aSchema));
    }

    @Override
    public List<RSDocxworldLink> getByBundle(String aBundle) throws RSException {
        return filter(target.getByBundle(aBundle));
    }

    @Override
    public List<RSDocxworldLink> getByWorkspace(String aWorkspace) throws RSException {
        return filter(target.getByWorkspace(aWorkspace));
    }

    @Override
    public RSDocxworldLink update(RSDocxworldLink aLink) throws RSException {
        if (aLink == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-docxworld-link");
        }

        // The stored version is loaded so the first check uses the schema the link has now, not
        // only the one the caller sends. An unknown ID is reported as access denial.
        RSDocxworldLink load = target.getByID(aLink.getID());
        if (load == null) {
            throw new RSAccessDeniedException("access denied -> unknown docxworld-link[{{link}}]")
                    .code("rs.security.access-denied.unknown-docxworld-link")
                    .add("link", aLink.getID());
        }

        RSSchema schema = schemaService.getByID(load.getSchema());
        if (schema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", load.getSchema());
        }

        // check the update-access for the given workspace of the schema 
        RSACLPath aclPath = new RSACLPath().path(aclPathBuilder.getPath(load, schema));
        workspaceACLService.checkAccess(schema.getWorkspace(), aclPath, RSACLAction.UPDATE);

        // check the update-access for the workspace of the new schema
        RSSchema newSchema = schemaService.getByID(aLink.getSchema());
        if (newSchema == null) {
            throw new RSAccessDeniedException("access denied -> unknown schema[{{schema}}]")
                    .code("rs.security.access-denied.unknown-schema")
                    .add("schema", aLink.getSchema());
        }
        // The second check covers moving a link to another schema. If the old schema lies in
        // workspace A and the new one in B, UPDATE is needed in both A and B. With an unchanged
        // schema, the same workspace is checked again with a path built from the incoming link.
        RSACLPath newAclPath = new RSACLPath().path(aclPathBuilder.getPath(aLink, newSchema));
        workspaceACLService.checkAccess(newSchema.getWorkspace(), newAclPath, RSACLAction.UPDATE);

        return target.update(aLink);
    }

    @Override
    public void getExclusiveLock() throws RSException {
        // Always throws; locking is not passed through to the target.
        throw new RSException("unsupported method call");

    }

    /**
     * None of these setters checks its argument; a field left unset fails at its first use.
     */
    public void setTarget(DocxworldLinkService aTarget) {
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
