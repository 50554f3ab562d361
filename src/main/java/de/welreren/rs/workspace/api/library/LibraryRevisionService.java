/*
 * Declares the local service for library revisions, extending RevisionService for
 * RSLibraryContent. It groups creating and updating with acceptance, lock handling keyed by owner
 * lists, switches between lifecycle phases by revision ID, queries by library and phase, resource
 * import from a workspace, and deletion. Several operations come in pairs, where the second form
 * also takes an RSCallable over the resulting revision that returns Void; every method declares
 * RSException.
 */
package de.welreren.rs.workspace.api.library;

import de.welreren.rs.core.api.RSCallable;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.service.RevisionService;

import java.util.List;
import java.util.Set;

public interface LibraryRevisionService extends RevisionService<RSLibraryContent> {
    RSRevision<RSLibraryContent> createAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException;

    /**
     * protractLocks and checkLocks take a library ID plus a list of owner names and return
     * nothing.
     */
    void protractLocks(String aLibraryID, List<String> aOwners) throws RSException;

    void checkLocks(String aLibraryID, List<String> aOwners) throws RSException;

    /**
     * Locks the existing revision.
     */
    RSRevision<RSLibraryContent> relock(RSRevision<RSLibraryContent> aRevision, boolean aLock) throws RSException;

    /**
     * Unlike the two lock methods above, this takes an edit revision ID rather than a library ID
     * and returns a revision.
     */
    RSRevision<RSLibraryContent> releaseLocks(String aEditRevisionID, List<String> aOwners) throws RSException;

    RSRevision<RSLibraryContent> updateAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException;

    /**
     * Same as the one-argument form, but it also takes an RSCallable typed from the revision to
     * Void.
     */
    RSRevision<RSLibraryContent> updateAndAccept(RSRevision<RSLibraryContent> aRevision, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable)
            throws RSException;

    RSRevision<RSLibraryContent> updateLockedAndAccept(RSRevision<RSLibraryContent> aRevision) throws RSException;

    RSRevision<RSLibraryContent> updateLockedAndAccept(RSRevision<RSLibraryContent> aRevision, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable)
            throws RSException;

    RSRevision<RSLibraryContent> switchToEdit(String aID) throws RSException;

    RSRevision<RSLibraryContent> switchToTest(String aID) throws RSException;

    RSRevision<RSLibraryContent> switchToRejected(String aID) throws RSException;

    RSRevision<RSLibraryContent> switchToAccepted(String aID) throws RSException;

    RSRevision<RSLibraryContent> switchToAccepted(String aID, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException;

    RSRevision<RSLibraryContent> switchToDeprecated(String aID) throws RSException;

    /**
     * Offered with and without an RSCallable, like updateAndAccept, updateLockedAndAccept and
     * switchToAccepted.
     */
    RSRevision<RSLibraryContent> quickAccept(String aID) throws RSException;

    RSRevision<RSLibraryContent> quickAccept(String aID, RSCallable<RSRevision<RSLibraryContent>, Void> aCallable) throws RSException;

    /**
     * @return All revisions in all states of a library.
     */
    List<RSRevision<RSLibraryContent>> getByLibrary(String aLibraryID) throws RSException;

    /**
     * @return All revisions in a given library and lifecycle phases.
     */
    List<RSRevision<RSLibraryContent>> getByLibraryAndPhases(String aLibraryID, Set<RSLifecyclePhase> aPhases) throws RSException;

    /**
     * Returns resources of any RSResourceContent subtype for the given workspace ID.
     */
    List<RSResource<? extends RSResourceContent>> importResources(String aWorkspaceID) throws RSException;

    void delete(String aRevisionID) throws RSException;
}
