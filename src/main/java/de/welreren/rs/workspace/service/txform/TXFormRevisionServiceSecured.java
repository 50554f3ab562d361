/*
 * Wraps a TXFormRevisionService target and checks every delegated operation against the workspace
 * ACL before the target runs it. Most operations follow one path: load the stored revision from
 * the target, resolve its txform, build an ACL path with aclPathBuilder, call checkAccess on the
 * txform's workspace for one action, then delegate. List queries drop revisions whose READ vote is
 * not GRANTED instead of failing. Accept operations pass the target a callback that checks every
 * step of the shortest workflow path from the revision's status to ACCEPTED. Some operations
 * always throw "unsupported method call". All five collaborators are injected through setters and
 * must be set before any call.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.acl.api.RSACLAction;
import de.welreren.rs.acl.api.RSACLPath;
import de.welreren.rs.acl.api.RSACLUser;
import de.welreren.rs.acl.api.RSACLVote;
import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkFlow;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.service.ActionResult;
import de.welreren.rs.workspace.service.security.ACLPathBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This is a secured TXFormRevision-Service<br>
 * All access will be checked against the Workspace-Layer.
 */
public class TXFormRevisionServiceSecured implements TXFormRevisionService {
    /**
     * Delegate that does the real work; it also supplies the stored revisions that most access
     * checks are based on.
     */
    private TXFormRevisionService target;
    private TXFormService txformService;
    private WorkspaceACLService workspaceACLService;
    private ACLPathBuilder aclPathBuilder;
    /**
     * Supplies the shortest status path between two states, from which getRequiredActions derives
     * the ACL actions a transition needs.
     */
    private RSWorkFlow<RSRevisionStatus> workFlow;

    /**
     * Get the ACL-actions required to execute the transition for the given states<br>
     * All required actions are AND.<br>
     * Also there is a list of alternative required actions that are OR.
     * 
     * @param aStates
     * @return ACL-actions
     */
    private ActionResult getRequiredActions(List<RSRevisionStatus> aStates) {
        // Actions in the all-required set must each pass; of the one-required set, a single
        // passing action is enough.
        ActionResult result = new ActionResult();

        // A path needs a start and at least one target state, otherwise there is no step to derive
        // actions from.
        if (aStates == null || aStates.size() < 2) {
            throw new RuntimeException("internal error : at least two states expected");
        }
        // The first state is only the starting point; it adds no actions itself and serves only as
        // "previous" for the first step.
        RSRevisionStatus previous = aStates.get(0);

        for (int i = 1; i < aStates.size(); i++) {
            RSRevisionStatus actual = aStates.get(i);
            // Each step is judged by the state it enters. Example: path EDIT, TEST, ACCEPTED adds
            // UPDATE for TEST, then TEST for ACCEPTED, because the state before ACCEPTED was TEST.
            switch (actual) {
                case EDIT:
                    result.addToAllRequired(RSACLAction.UPDATE);
                    break;
                case TEST:
                    result.addToAllRequired(RSACLAction.UPDATE);
                    break;
                case ACCEPTED:
                    // Accepting out of TEST needs the TEST action; entering ACCEPTED from any
                    // other state needs PRODUCTION.
                    result.addToAllRequired(RSRevisionStatus.TEST.equals(previous) ? RSACLAction.TEST : RSACLAction.PRODUCTION);
                    break;
                case REJECTED:
                    // Entering REJECTED is allowed with either TEST or UPDATE, so both go into the
                    // one-required set.
                    result.addToOneRequired(RSACLAction.TEST);
                    result.addToOneRequired(RSACLAction.UPDATE);
                    break;
                case DEPRECATED:
                    result.addToAllRequired(RSACLAction.PRODUCTION);
                    break;
                default:
                    // The start state is never checked here, so it can be any status; only the
                    // states entered are switched on.
                    throw new RuntimeException("unknown status[" + actual + "]");
            }
            previous = actual;
        }
        return result;
    }

    /**
     * Get txform of the given Revision-List
     * 
     * @param aList
     * @return txform of the first revision or null for an empty list
     * @throws RSException
     */
    private RSTXForm getTXForm(List<RSRevision<RSTXFormContent>> aList) throws RSException {
        // A null or empty list yields null, which makes filter return an empty list without
        // touching the ACL service.
        if (aList == null || aList.isEmpty()) return null;
        // The descriptor of the first revision is the txform ID; every revision in the list is
        // then checked against this one txform and its workspace.
        String txformID = aList.get(0).getDescriptor();
        return this.txformService.getByID(txformID);
    }

    /**
     * Get the workspace-acl for the workspace of the given txform.<br>
     * 
     * @param aTxform
     * @return ACL
     * @throws RSException
     */
    private RSWorkspaceACL getWorkspaceACL(RSTXForm aTxform) throws RSException {
        RSWorkspaceACL acl = this.workspaceACLService.getByWorkspace(aTxform.getWorkspace());
        // A workspace without an ACL is reported as an error with code rs.workspace-acl.unknown
        // rather than as a denied access.
        if (acl == null) {
            RSException e = new RSException("no workspace-acl for workspace[{{workspace}}]");
            e.code("rs.workspace-acl.unknown");
            e.add("workspace", aTxform.getWorkspace());
            throw e;
        }
        return acl;
    }

    /**
     * Filter the List accordingly the ACL-Rights for
     * -READ
     * 
     * @param aList
     * @return filtered List
     * @throws RSException
     */
    private List<RSRevision<RSTXFormContent>> filter(List<RSRevision<RSTXFormContent>> aList) throws RSException {
        // Results go into a new list, so the list from the target is left as it is.
        List<RSRevision<RSTXFormContent>> list = new ArrayList<>();

        RSTXForm txform = getTXForm(aList);
        if (txform == null) return list;
        RSWorkspaceACL workspaceACL = getWorkspaceACL(txform);
        // The current user is fetched once and reused for every revision's vote.
        RSACLUser user = this.workspaceACLService.getCurrentUser();

        for (RSRevision<RSTXFormContent> rv : aList) {
            // The path is built per revision, so revisions of the same txform can get different
            // votes.
            RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(rv, txform));
            // With the single action READ, a revision is added at most once; adding more actions
            // here would add a revision once for each granted action.
            for (RSACLAction action : new RSACLAction[] { RSACLAction.READ }) {
                // vote is used instead of checkAccess so that a denied revision is left out
                // silently instead of aborting the whole query; any vote other than GRANTED
                // excludes it.
                RSACLVote vote = this.workspaceACLService.vote(workspaceACL, path, user, action);
                if (RSACLVote.GRANTED.equals(vote)) {
                    list.add(rv);
                }
            }
        }
        return list;
    }

    @Override
    public RSRevision<RSTXFormContent> copy(String aID, String aVersion) throws RSException {
        // The revision is read straight from the target, so no READ check applies before the
        // CREATE check.
        RSRevision<RSTXFormContent> txformRevision = this.target.getByID(aID);
        if (txformRevision == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform-revision[{{id}}]").code("rs.security.access-denied.unknown-txform-revision").add("id", aID);
        }
        RSTXForm txform = this.txformService.getByID(txformRevision.getDescriptor());
        if (txform == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", txformRevision.getDescriptor());
        }
        // The requested version is set on the loaded revision before the path is built, so CREATE
        // is checked for the path of the new copy, not of the source.
        txformRevision.setVersion(aVersion);
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(txformRevision, txform));
        this.workspaceACLService.checkAccess(txform.getWorkspace(), path, RSACLAction.CREATE);
        // The target receives the ID and version again and loads the source itself.
        return this.target.copy(aID, aVersion);
    }

    @Override
    public RSRevision<RSTXFormContent> create(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        // The descriptor names the txform; an unknown txform is treated as access denied, so its
        // existence is not revealed differently.
        RSTXForm txform = this.txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", aRevision.getDescriptor());
        }
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aRevision, txform));
        this.workspaceACLService.checkAccess(txform.getWorkspace(), path, RSACLAction.CREATE);
        return this.target.create(aRevision);
    }

    /**
     * Check if in the given Workspace/TXForm there are enough rights for the requested
     * transition from state aFrom to state aTo.
     * 
     * @param aFrom state
     * @param aTo state
     * @param aWorkspace
     * @param aPath
     * @throws RSException
     */
    private void checkAccessRequiredActionsForTransition(RSRevisionStatus aFrom, RSRevisionStatus aTo, String aWorkspace, RSACLPath aPath) throws RSException {
        List<RSRevisionStatus> states = null;
        RSException ex = null;

        try {
            // Any failure of the workflow is turned into a RuntimeException that keeps only the
            // two states in its message, not the original cause.
            states = this.workFlow.getShortestTransitionPath(aFrom, aTo);
        } catch (Exception e) {
            throw new RuntimeException("internal error : could not calculate transition from[" + aFrom.toString() + "] to[" + aTo.toString() + "]");
        }
        // If the returned path has fewer than two states, getRequiredActions throws a
        // RuntimeException.
        ActionResult requiredActions = getRequiredActions(states);

        // The first denied all-required action throws out of this method, so no one-required check
        // is made after it.
        for (RSACLAction a : requiredActions.getAllRequired()) {
            this.workspaceACLService.checkAccess(aWorkspace, aPath, a);
        }

        // Every one-required action is tried even after one has passed. Only the last failure is
        // kept, and it is thrown only if none passed. With an empty one-required set, ex stays
        // null and nothing is thrown. Example: a REJECTED step for a user with UPDATE but without
        // TEST: TEST fails and sets ex, UPDATE passes, so no exception follows.
        boolean granted = false;
        for (RSACLAction a : requiredActions.getOneRequired()) {
            try {
                this.workspaceACLService.checkAccess(aWorkspace, aPath, a);
                granted = true;
            } catch (RSException e) {
                ex = e;
            }
        }
        if (!granted && ex != null) {
            throw ex;
        }

    }

    @Override
    public RSRevision<RSTXFormContent> createAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        RSTXForm txform = this.txformService.getByID(aRevision.getDescriptor());
        if (txform == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", aRevision.getDescriptor());
        }
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aRevision, txform));
        // CREATE is checked first, then the EDIT to ACCEPTED transition; both must pass before the
        // target is called.
        this.workspaceACLService.checkAccess(txform.getWorkspace(), path, RSACLAction.CREATE);
        checkAccessRequiredActionsForTransition(RSRevisionStatus.EDIT, RSRevisionStatus.ACCEPTED, txform.getWorkspace(), path);
        return this.target.createAndAccept(aRevision);
    }

    @Override
    public void delete(String aID) throws RSException {
        // Deleting through this wrapper is refused for every caller.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> getByID(String aID) throws RSException {
        RSRevision<RSTXFormContent> txformRevision = this.target.getByID(aID);
        // An unknown ID gives null here, unlike copy and checkAccess, which report it as access
        // denied.
        if (txformRevision == null) {
            return null;
        }
        RSTXForm txform = this.txformService.getByID(txformRevision.getDescriptor());
        if (txform == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", txformRevision.getDescriptor());
        }
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(txformRevision, txform));
        // If READ is denied, checkAccess throws and the revision is not returned.
        this.workspaceACLService.checkAccess(txform.getWorkspace(), path, RSACLAction.READ);
        return txformRevision;
    }

    @Override
    public List<RSRevision<RSTXFormContent>> getByTXForm(String aTxform) throws RSException {
        List<RSRevision<RSTXFormContent>> list = this.target.getByTXForm(aTxform);
        return filter(list);
    }

    @Override
    public List<RSRevision<RSTXFormContent>> getByTXFormAndPhases(String aTxform, Set<RSLifecyclePhase> aPhases) throws RSException {
        List<RSRevision<RSTXFormContent>> list = this.target.getByTXFormAndPhases(aTxform, aPhases);
        return filter(list);
    }

    @Override
    public List<String> getLocksOwners(String aID) throws RSException {
        // Reading the lock owners needs UPDATE, the same right as the lock operations further
        // down.
        checkAccess(aID, RSACLAction.UPDATE);
        return this.target.getLocksOwners(aID);
    }

    @Override
    public RSRevision<RSTXFormContent> updateRemote(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        // The check runs on the stored revision loaded by ID, not on the passed object, so its
        // path comes from the persisted descriptor.
        checkAccess(aRevision.getID(), RSACLAction.UPDATE);
        return this.target.updateRemote(aRevision);
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedRemote(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        checkAccess(aRevision.getID(), RSACLAction.UPDATE);
        return this.target.updateLockedRemote(aRevision);
    }

    @Override
    public RSRevision<RSTXFormContent> update(RSRevision<RSTXFormContent> aRevision) throws RSException {
        // Only the remote and the accept variants of update are open through this wrapper.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        // UPDATE is checked up front. The right to accept is checked by the callback, from the
        // status of the revision the target hands to it.
        checkAccess(aRevision.getID(), RSACLAction.UPDATE);
        return this.target.updateAndAccept(aRevision, isAccessGranted(RSRevisionStatus.ACCEPTED));
    }

    @Override
    public RSRevision<RSTXFormContent> updateAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        // The overload that takes a caller's callback is refused, so callers cannot replace the
        // ACL check with their own.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> updateLocked(RSRevision<RSTXFormContent> aRevision) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        // Same order as updateAndAccept: UPDATE first, then the accept check in the target's
        // callback.
        checkAccess(aRevision.getID(), RSACLAction.UPDATE);
        return this.target.updateLockedAndAccept(aRevision, isAccessGranted(RSRevisionStatus.ACCEPTED));
    }

    @Override
    public RSRevision<RSTXFormContent> updateLockedAndAccept(RSRevision<RSTXFormContent> aRevision, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> switchToEdit(String aID) throws RSException {
        checkAccess(aID, RSACLAction.UPDATE);
        return this.target.switchToEdit(aID);
    }

    @Override
    public RSRevision<RSTXFormContent> switchToTest(String aID) throws RSException {
        checkAccess(aID, RSACLAction.UPDATE);
        return this.target.switchToTest(aID);
    }

    @Override
    public RSRevision<RSTXFormContent> switchToRejected(String aID) throws RSException {
        // UPDATE is tried first. Only if it is denied is TEST checked, and if TEST is also denied,
        // that second exception is thrown and the UPDATE failure is dropped. This matches the
        // one-required rule for REJECTED.
        RSException ex = null;
        try {
            checkAccess(aID, RSACLAction.UPDATE);
        } catch (RSException e) {
            ex = e;
        }
        if (ex != null) {
            checkAccess(aID, RSACLAction.TEST);
        }
        return this.target.switchToRejected(aID);
    }

    /**
     * Check Access to the revision by loading the revision and determine the workspace-acl
     * 
     * @param aID id to revision
     * @param aAction to check
     * @throws RSException
     */
    private void checkAccess(String aID, RSACLAction aAction) throws RSException {
        // Loading by ID means the caller's copy of a revision never decides the path; an unknown
        // ID is reported as access denied with the ID attached.
        RSRevision<RSTXFormContent> loaded = this.target.getByID(aID);
        if (loaded == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform-revision[{{id}}]").code("rs.security.access-denied.unknown-txform-revision").add("id", aID);
        }
        RSTXForm txform = this.txformService.getByID(loaded.getDescriptor());
        if (txform == null) {
            throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", loaded.getDescriptor());
        }
        // The path comes from aclPathBuilder for the loaded revision and its txform, and is
        // checked in that txform's workspace.
        RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(loaded, txform));
        this.workspaceACLService.checkAccess(txform.getWorkspace(), path, aAction);
    }

    /**
     * Create a callback to be able to check the ACL-Rights<br>
     * before a TXform-Revision-switch to aTargetStatus was completed on Persistence-Layer
     * 
     * @param aTargetStatus to check the rights for
     * @return Callback implementation
     */
    private RSCallable<RSRevision<RSTXFormContent>, Void> isAccessGranted(final RSRevisionStatus aTargetStatus) {
        // The callback captures aTargetStatus and reaches the txform service through the outer
        // instance; it returns null on success and throws on denial.
        return new RSCallable<RSRevision<RSTXFormContent>, Void>() {

            @Override
            public Void call(RSRevision<RSTXFormContent> aRevision) throws RSException {
                if (aRevision == null) {
                    // No ID is attached here, because none is known when the revision is null.
                    throw new RSAccessDeniedException("access denied -> unknown txform-revision[{{id}}]").code("rs.security.access-denied.unknown-txform-revision");
                }
                RSTXForm txform = TXFormRevisionServiceSecured.this.txformService.getByID(aRevision.getDescriptor());
                if (txform == null) {
                    throw new RSAccessDeniedException("access denied -> unknown txform[{{txform}}]").code("rs.security.access-denied.unknown-txform").add("txform", aRevision.getDescriptor());
                }
                RSACLPath path = new RSACLPath().path(aclPathBuilder.getPath(aRevision, txform));
                // The start state is whatever status the revision passed to call carries, so the
                // actions required depend on the path the workflow finds from there.
                checkAccessRequiredActionsForTransition(aRevision.getStatus(), aTargetStatus, txform.getWorkspace(), path);

                return null;
            }

        };
    }

    @Override
    public RSRevision<RSTXFormContent> switchToAccepted(String aID) throws RSException {
        // No check runs before the target call; all rights for ACCEPTED are checked in the
        // callback the target receives.
        return this.target.switchToAccepted(aID, isAccessGranted(RSRevisionStatus.ACCEPTED));
    }

    @Override
    public RSRevision<RSTXFormContent> switchToAccepted(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> switchToDeprecated(String aID) throws RSException {
        // PRODUCTION is the same action getRequiredActions demands for entering DEPRECATED.
        checkAccess(aID, RSACLAction.PRODUCTION);
        return this.target.switchToDeprecated(aID);
    }

    @Override
    public RSRevision<RSTXFormContent> quickAccept(String aID) throws RSException {
        // Like switchToAccepted, the rights are checked only through the callback for ACCEPTED.
        return this.target.quickAccept(aID, isAccessGranted(RSRevisionStatus.ACCEPTED));
    }

    @Override
    public RSRevision<RSTXFormContent> quickAccept(String aID, RSCallable<RSRevision<RSTXFormContent>, Void> aCallable) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public void getExclusiveLock() throws RSException {
        // The exclusive lock cannot be taken through this wrapper.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> releaseLocks(String aID, List<String> aLocks) throws RSException {
        // Each lock operation needs UPDATE on the stored revision before the target handles the
        // lock IDs.
        checkAccess(aID, RSACLAction.UPDATE);
        return this.target.releaseLocks(aID, aLocks);
    }

    @Override
    public void checkLocks(String aID, List<String> aLocks) throws RSException {
        checkAccess(aID, RSACLAction.UPDATE);
        this.target.checkLocks(aID, aLocks);
    }

    @Override
    public void protractLocks(String aID, List<String> aLocks) throws RSException {
        checkAccess(aID, RSACLAction.UPDATE);
        this.target.protractLocks(aID, aLocks);
    }

    @Override
    public RSRevision<RSTXFormContent> lock(String aID, boolean aRemoteCall) throws RSException {
        // aRemoteCall is passed on unchanged; it plays no part in the check.
        checkAccess(aID, RSACLAction.UPDATE);
        return this.target.lock(aID, aRemoteCall);
    }

    @Override
    public RSRevision<RSTXFormContent> relock(RSRevision<RSTXFormContent> aRevision, boolean aRemoteCall) throws RSException {
        if (aRevision == null) {
            throw new RSAccessDeniedException("access denied -> illegal null-txform-revision");
        }
        // The check uses the stored revision found by the passed revision's ID.
        checkAccess(aRevision.getID(), RSACLAction.UPDATE);
        return this.target.relock(aRevision, aRemoteCall);
    }

    @Override
    public RSRevision<RSTXFormContent> resetContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        // The four content-status operations are refused through this wrapper.
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> activateContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> errorContentStatus(String aID, String aJobID, RSProperties aProperties, String aMessage) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> completeContentStatus(String aID, String aJobID, String aMessage) throws RSException {
        throw new RSException("unsupported method call");
    }

    @Override
    public RSRevision<RSTXFormContent> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException {
        // Changing the lifecycle phase needs DELETE, whichever phase is requested.
        checkAccess(aID, RSACLAction.DELETE);
        return this.target.switchToLifecyclePhase(aID, aPhase);
    }

    /**
     * Each setter only stores its collaborator. A field left unset leads to a NullPointerException
     * in the first method that uses it.
     */
    public void setTarget(TXFormRevisionService aTarget) {
        target = aTarget;
    }

    public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
        workspaceACLService = aWorkspaceACLService;
    }

    public void setTxformService(TXFormService aTxformService) {
        txformService = aTxformService;
    }

    public void setAclPathBuilder(ACLPathBuilder aAclPathBuilder) {
        aclPathBuilder = aAclPathBuilder;
    }

    public void setWorkFlow(RSWorkFlow<RSRevisionStatus> aWorkFlow) {
        workFlow = aWorkFlow;
    }
}
