/*
 * Administrative operations on workspaces, fonts, workspace and user ACLs, users, roles, binary
 * bundles, locks, schema and TXForm revisions and entity activation, each declaring RSException.
 * Every method carries a Spring Security @Secured annotation listing the roles allowed to call it;
 * where several are listed, holding any one of them is enough. Many user methods come in pairs:
 * the Standard variant needs ROLE_RS_MANAGER_USER_WORKSPACE, its plain twin ROLE_RS_ADMIN.
 * getServerDescriptor here needs ROLE_RS_ADMIN, unlike the same call on ServerDescriptorService.
 */
package de.welreren.rs.server.api.admin;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;

import java.util.List;

import org.springframework.security.access.annotation.Secured;

public abstract interface AdminService
{
   // Workspaces
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspace createWorkspace(RSWorkspace aWorkspace) throws RSException;
   /**
    * Updating a workspace needs the same single role as creating it, so font managers cannot
    * change workspaces.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspace updateWorkspace(RSWorkspace aWorkspace) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspace getWorkspaceByID(String aID) throws RSException;
   /**
    * Lookup by name and by query also admit ROLE_RS_MANAGER_FONT, letting font managers find
    * workspaces, whereas getWorkspaceByID admits only the user-workspace role.
    */
   public @Secured({"ROLE_RS_MANAGER_USER_WORKSPACE","ROLE_RS_MANAGER_FONT"}) RSWorkspace getWorkspaceByName(String aName) throws RSException;
   public @Secured({"ROLE_RS_MANAGER_USER_WORKSPACE","ROLE_RS_MANAGER_FONT"}) List<RSWorkspace> getWorkspacesByQuery(RSWorkspaceQuery aQuery) throws RSException;
   /**
    * Both take a workspace ID and return structures over entities of an unspecified RSEntity
    * subtype.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSEntityUsageGraph<? extends RSEntity> getUsageGraphByID(String aWorkspaceID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSEntityNavigationStructure<? extends RSEntity> getNavigationStructure(String aWorkspaceID) throws RSException;
   
   // Fonts
   public @Secured("ROLE_RS_MANAGER_FONT") RSWorkspaceFont createFont(RSWorkspaceFont aFont) throws RSException;
   /**
    * Font methods need only ROLE_RS_MANAGER_FONT; a user holding just
    * ROLE_RS_MANAGER_USER_WORKSPACE cannot reach them.
    */
   public @Secured("ROLE_RS_MANAGER_FONT") RSWorkspaceFont updateFont(RSWorkspaceFont aFont) throws RSException;
   public @Secured("ROLE_RS_MANAGER_FONT") RSWorkspaceFont getFontByID(String aID) throws RSException;
   /**
    * A font is looked up by its name together with its workspace ID.
    */
   public @Secured("ROLE_RS_MANAGER_FONT") RSWorkspaceFont getFontByNameAndWorkspace(String aName,String aWorkspaceID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_FONT") List<RSWorkspaceFont> getFontsByWorkspace(String aWorkspaceID) throws RSException;
   
   // Workspace-ACLs
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspaceACL addUserToWorkspace(String aUserID,String aWorkspaceID,boolean administrator) throws RSException;
   /**
    * Removing a user returns an RSWorkspaceACL, as adding one does; adding also takes a boolean
    * administrator flag.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspaceACL removeUserFromWorkspace(String aUserID,String aWorkspaceID) throws RSException;
   /**
    * Bulk assignment works from either side. One workspace with a list of user property sets
    * returns one ACL, while one user with a list of workspace property sets returns a list of
    * ACLs.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspaceACL assignWorkspaceToUsers(String aWorkspaceID,List<RSProperties> users) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") List<RSWorkspaceACL> assignUserToWorkspaces(String aUserID,List<RSProperties> workspaces) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspaceACL getWorkspaceACLByID(String aID) throws RSException;
   /**
    * A single ACL is returned per workspace, and a list per user.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSWorkspaceACL getWorkspaceACLByWorkspace(String aID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") List<RSWorkspaceACL> getWorkspaceACLsByUser(String aUserID) throws RSException;
   
   // Users
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser createUser(RSUser aUser) throws RSException;
   /**
    * Each Standard method below has a plain twin with the same arguments that needs ROLE_RS_ADMIN
    * instead.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser getStandardUserByID(String aID) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  RSUser getUserByID(String aID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser getStandardUserByEmail(String aEmail) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  RSUser getUserByEmail(String aEmail) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser updateStandardUser(RSUser aUser) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  RSUser updateUser(RSUser aUser) throws RSException;
   /**
    * deleteUser, like createUser, has no admin-only twin and needs only
    * ROLE_RS_MANAGER_USER_WORKSPACE; it returns nothing.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") void deleteUser(String aUserID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") List<RSUser> getStandardUsersByQuery(RSUserQuery aQuery) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  List<RSUser> getUsersByQuery(RSUserQuery aQuery) throws RSException;
   /**
    * Changing a password takes the old one as well as the new, while the reset methods below take
    * only the new password.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser changeStandardUserPassword(String aUserID,String aOldPassword,String aNewPassword) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  RSUser changeUserPassword(String aUserID,String aOldPassword,String aNewPassword) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSUser resetStandardUserPassword(String aUserID,String aNewPassword) throws RSException;
   public @Secured("ROLE_RS_ADMIN")                  RSUser resetUserPassword(String aUserID,String aNewPassword) throws RSException;
   /**
    * The plain list of online users needs ROLE_RS_ADMIN; the standard list needs the
    * user-workspace role.
    */
   public @Secured("ROLE_RS_ADMIN")                  List<RSUser> getOnlineUsers() throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") List<RSUser> getOnlineStandardUsers() throws RSException;
   
   // User-ACLs
   public @Secured("ROLE_RS_ADMIN") RSUserACL updateUserACL(RSUserACL aUserACL) throws RSException;
   /**
    * User ACLs are read by user ID and changed only with ROLE_RS_ADMIN.
    */
   public @Secured("ROLE_RS_ADMIN") RSUserACL getUserACLByUser(String aUserID) throws RSException;
   
   // Roles
   public @Secured("ROLE_RS_ADMIN") List<String> getAllCustomRoleNames() throws RSException;
   /**
    * Role names come back as plain strings, in separate custom and basic lists; both calls need
    * ROLE_RS_ADMIN.
    */
   public @Secured("ROLE_RS_ADMIN") List<String> getAllBasicRoleNames() throws RSException;
   
   // Binary-Bundles
   public @Secured("ROLE_RS_MANAGER_BINARY") List<RSBinaryBundle> getBinaryBundles() throws RSException;
   /**
    * Bundle management needs ROLE_RS_MANAGER_BINARY alone; lookup and deletion go by bundle ID.
    */
   public @Secured("ROLE_RS_MANAGER_BINARY") RSBinaryBundle getBinaryBundle(String aBundleID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_BINARY") RSBinaryBundle createBinaryBundle(RSBinaryBundle aBundle) throws RSException;
   public @Secured("ROLE_RS_MANAGER_BINARY") RSBinaryBundle updateBinaryBundle(RSBinaryBundle aBundle) throws RSException;
   public @Secured("ROLE_RS_MANAGER_BINARY") void deleteBinaryBundle(String aBundleID) throws RSException;
   
   // Locks
   public @Secured("ROLE_RS_ADMIN") void removeAllLocks() throws RSException;
   /**
    * Lock administration and both schedule calls need ROLE_RS_ADMIN; only listAllLocks returns
    * anything, a list of lock tokens.
    */
   public @Secured("ROLE_RS_ADMIN") void removeLockByID(String aID) throws RSException;
   public @Secured("ROLE_RS_ADMIN") List<RSLockToken> listAllLocks() throws RSException;
   public @Secured("ROLE_RS_ADMIN") void scheduleUserLocksCollector() throws RSException;
   public @Secured("ROLE_RS_ADMIN") void scheduleDBBackup() throws RSException;
   
   // Server-Descriptor
   public @Secured("ROLE_RS_ADMIN") ServerDescriptor getServerDescriptor() throws RSException;
   
   // Schema
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSSchemaContent> getSchemaRevisionByID(String aRevisionID) throws RSException;
   /**
    * Schema revisions have a lock call, an update for a locked revision, and a release taking a
    * list of lock IDs. All of them need ROLE_RS_MANAGER_USER_WORKSPACE, and each returns the
    * revision.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSSchemaContent> lockSchemaRevision(String aRevisionID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSSchemaContent> releaseSchemaRevisionLocks(String aRevisionID,List<String> aLockIDs) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSSchemaContent> updateLockedSchemaRevision(RSRevision<RSSchemaContent> aRevision) throws RSException;
   
   // TXForm
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSTXFormContent> getTXFormRevisionByID(String aRevisionID) throws RSException;
   /**
    * TXForm revisions have the same four calls as schema revisions, typed to RSTXFormContent.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSTXFormContent> lockTXFormRevision(String aRevisionID) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSTXFormContent> releaseTXFormRevisionLocks(String aRevisionID,List<String> aLockIDs) throws RSException;
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSRevision<RSTXFormContent> updateLockedTXFormRevision(RSRevision<RSTXFormContent> aRevision) throws RSException;
   
   // General entity-activation
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSEntity activate(String aEntityID) throws RSException;
   /**
    * Activation and deactivation each take any entity ID and return an RSEntity.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") RSEntity deactivate(String aEntityID) throws RSException;
   
   /**
    * Takes an entity ID and returns a list of strings; it needs the user-workspace role, not
    * ROLE_RS_ADMIN like the lock calls above.
    */
   public @Secured("ROLE_RS_MANAGER_USER_WORKSPACE") List<String> getLocksOwners(String aEntityID) throws RSException;
}
