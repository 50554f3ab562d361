/*
 * Declares the remote administration operations, grouped into workspaces, users, role names,
 * fonts, binary bundles and generic entity lookups. Every operation that yields data wraps it in
 * an RSEntityRemote, and the two deletes return nothing. Every method declares RSException, so a
 * caller handles failure per call rather than through the wrapper. Create and update methods for
 * workspaces and users take the related side as untyped maps, while fonts are always addressed
 * together with a workspace ID.
 */
package de.welreren.rs.server.api.admin;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;

import java.util.List;
import java.util.Map;

public interface AdminServiceRemote {

    // workspace(s)

    public RSEntityRemote<List<RSWorkspace>> getWorkspacesByQuery(RSWorkspaceQuery aQuery) throws RSException;

    /**
     * Unlike a query result, this loads one workspace by its ID together with its user
     * assignments.
     */
    public RSEntityRemote<RSWorkspace> getWorkspaceWithUsers(String aWkspId) throws RSException;
    
    /**
     * The users travel as a list of string-keyed maps rather than as RSUser objects, and the
     * interface fixes no key set for those maps, so the caller and the implementation must agree
     * on it.
     */
    public RSEntityRemote<RSWorkspace> createWorkspaceWithUsers(RSWorkspace aWksp, List<Map<String, Object>> aUsers) throws RSException;
    
    public RSEntityRemote<RSWorkspace> updateWorkspaceWithUsers(RSWorkspace aWksp, List<Map<String, Object>> aUsers) throws RSException;

    // user(s)

    public RSEntityRemote<List<RSUser>> getUsersByQuery(RSUserQuery aQuery) throws RSException;
    
    /**
     * Takes no query, unlike getUsersByQuery, so the caller cannot narrow the set of online users
     * returned.
     */
    public RSEntityRemote<List<RSUser>> getOnlineUsers() throws RSException;

    public RSEntityRemote<List<RSUser>> getOnlineStandardUsers() throws RSException;

    public RSEntityRemote<List<RSUser>> getUsersWithACLAndWorkspacesByQuery(RSUserQuery aQuery) throws RSException;

    public RSEntityRemote<RSUser> getUserWithWorkspaces(String aUserID) throws RSException;

    public RSEntityRemote<RSUser> getUserWithWorkspacesAndACL(String aUserID) throws RSException;

    public RSEntityRemote<RSUser> createUserWithWorkspaces(RSUser aUser, List<Map<String, Object>> aWorkspaces) throws RSException;

    /**
     * Differs from createUserWithWorkspaces only by the added RSUserACL argument; the update pair
     * below follows the same split.
     */
    public RSEntityRemote<RSUser> createUserWithWorkspacesAndACL(RSUser aUser, List<Map<String, Object>> aWorkspaces, RSUserACL aACL) throws RSException;

    public RSEntityRemote<RSUser> updateUserWithWorkspaces(RSUser aUser, List<Map<String, Object>> aWorkspaces) throws RSException;

    public RSEntityRemote<RSUser> updateUserWithWorkspacesAndACL(RSUser aUser, List<Map<String, Object>> aWorkspaces, RSUserACL aACL) throws RSException;

    /**
     * Both password resets take the new password as a plain String and return the affected user in
     * the remote wrapper.
     */
    public RSEntityRemote<RSUser> resetStandardUserPassword(String aUserID, String aNewPassword) throws RSException;

    public RSEntityRemote<RSUser> resetUserPassword(String aUserID, String aNewPassword) throws RSException;
    
    /**
     * Returns nothing, so the caller learns of a failed deletion only through RSException.
     */
    public void deleteUser(String aUserID) throws RSException;

    // miscellaneous

    public RSEntityRemote<List<String>> getAvailableRoleNames() throws RSException;

    public RSEntityRemote<List<String>> getFixRoleNames() throws RSException;

    // font(s)

    public RSEntityRemote<RSWorkspaceFont> createFont(RSWorkspaceFont aFont, String aWkspId) throws RSException;

    public RSEntityRemote<RSWorkspaceFont> updateFont(RSWorkspaceFont aFont, String aWkspId) throws RSException;

    public RSEntityRemote<List<RSWorkspaceFont>> getFontsByWorkspace(String aWkspId) throws RSException;

    // binary-bundle(s)

    public RSEntityRemote<List<RSBinaryBundle>> getBinaryBundles() throws RSException;

    public RSEntityRemote<RSBinaryBundle> getBinaryBundle(String aBundleID) throws RSException;

    public RSEntityRemote<RSBinaryBundle> createBinaryBundle(String aName) throws RSException;

    public RSEntityRemote<RSBinaryBundle> updateBinaryBundle(String aBundleID, String aName) throws RSException;

    public void deleteBinaryBundle(String aBundleID) throws RSException;

    // generic

    public RSEntityRemote<RSEntityUsageGraph<? extends RSEntity>> getUsageGraphByID(String aEntityID) throws RSException;

    public RSEntityRemote<RSEntityNavigationStructure<? extends RSEntity>> getNavigationStructure(String aEntityID) throws RSException;
    
    /**
     * Takes a class short name rather than an entity ID, so it addresses a kind of entity; the
     * result type is a wildcard, so the caller must know which entity to expect.
     */
    public RSEntityRemote<? extends RSEntity> activate(String aClassShortName) throws RSException;
    
    public RSEntityRemote<? extends RSEntity> deactivate(String aClassShortName) throws RSException;
}
