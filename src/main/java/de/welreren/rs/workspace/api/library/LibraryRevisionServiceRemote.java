/*
 * Declares the remote-facing operations on library revisions, with each result wrapped in
 * RSEntityRemote and each method declaring RSException. Alongside create, copy, update and accept
 * operations, it exposes status and lifecycle changes by revision ID, activation, and a lock API
 * keyed by edit revision ID and owner lists. Unlike LibraryRevisionService, lifecycle changes go
 * through one switchToLifecyclePhase call that takes the target phase, and there are no RSCallable
 * variants.
 */
package de.welreren.rs.workspace.api.library;

import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.util.List;

public interface LibraryRevisionServiceRemote {
    RSEntityRemote<RSRevision<RSLibraryContent>> create(RSRevision<RSLibraryContent> aRevision) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> createAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException;

    /**
     * Copies by source revision ID and a target version string instead of taking a revision
     * object.
     */
    RSEntityRemote<RSRevision<RSLibraryContent>> copy(String aSourceRevisionID, String aTargetVersion) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> update(RSRevision<RSLibraryContent> aRevision) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> updateAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> setRevisionStatus(String aID, RSRevisionStatus aStatus) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> quickAccept(String aID) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> switchToLifecyclePhase(String aID, RSLifecyclePhase aPhase) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> activate(String aID) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> deactivate(String aID) throws RSException;

    /**
     * Locks the existing revision.
     */
    RSEntityRemote<RSRevision<RSLibraryContent>> lock(String aID) throws RSException;

    /**
     * Locks the existing revision.
     */
    public RSEntityRemote<RSRevision<RSLibraryContent>> relock(RSRevision<RSLibraryContent> aRevision) throws RSException;

    /**
     * The lock methods here take an edit revision ID, whereas the local interface's protractLocks
     * and checkLocks take a library ID.
     */
    void protractLocks(String aEditRevisionID, List<String> aOwners) throws RSException;

    void checkLocks(String aEditRevisionID, List<String> aOwners) throws RSException;

    void releaseLocks(String aEditRevisionID, List<String> aOwners) throws RSException;

    /**
     * Returns the owner names as a list of strings; getLocksOwnersAndCheckLocks differs from this
     * by also taking an owner list.
     */
    RSEntityRemote<List<String>> getLocksOwners(String aEditRevisionID) throws RSException;

    RSEntityRemote<List<String>> getLocksOwnersAndCheckLocks(String aEditRevisionID, List<String> aOwners) throws RSException;

    /**
     * Combines create and lock, taking two long millisecond values: a protract interval and a wait
     * timeout.
     */
    RSEntityRemote<RSRevision<RSLibraryContent>> createAndLock(RSRevision<RSLibraryContent> aRevision, long aProtractIntervalMillis, long aWaitTimeoutMillis)
            throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> updateAndLock(RSRevision<RSLibraryContent> aRevision, long aProtractIntervalMillis, long aWaitTimeoutMillis)
            throws RSException;

    /**
     * Takes a revision ID and an owner list and returns a wrapped revision, unlike releaseLocks,
     * which returns void.
     */
    RSEntityRemote<RSRevision<RSLibraryContent>> releaseLocksAndGetByID(String aID, List<String> aOwners) throws RSException;

    RSEntityRemote<RSRevision<RSLibraryContent>> getByID(String aID) throws RSException;

    RSEntityRemote<List<RSRevision<RSLibraryContent>>> getByLibrary(String aLibraryID) throws RSException;

    RSEntityRemote<List<RSResource<? extends RSResourceContent>>> importResources(String aWorkspaceID) throws RSException;
}
