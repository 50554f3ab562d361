/*
 * An administrative command client that signs in once and then runs one server-side operation per
 * public method, reporting each outcome through the inherited log. authenticate must run first,
 * because it stores the session in auth; most operations install auth into Spring Security's
 * context before calling the injected admin service, storage inspector, bundle fetcher or one of
 * the other clients. Dependencies and credentials arrive through the setters at the end. stop ends
 * the session only when it was opened from user name and password. The storage jobs block, polling
 * every five seconds until the server publishes the matching record.
 */
package de.welreren.rs.client.admin;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserUnknownException;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.client.admin.tomcat.DownloadLogFilesServletClient;
import de.welreren.rs.client.binary.BinaryBundleClient;
import de.welreren.rs.client.production.ProductionBundleFetchResult;
import de.welreren.rs.client.production.ProductionBundleFetcher;
import de.welreren.rs.client.schema.SchemaRevisionConcurrentModificationTest;
import de.welreren.rs.client.txform.TXFormRevisionConcurrentModificationTest;
import de.welreren.rs.client.txform.TXFormRevisionDataClient;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageInfoRecord;
import de.welreren.rs.storage.api.service.StorageInspector;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.util.LockTokenUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class AdminClient extends AbstractClientService
{
    /**
     * Target of most operations; every user, workspace, font, lock and activation call goes
     * through it.
     */
    private AdminService adminService;
    private ProductionBundleFetcher productionBundleFetcher;
    private StorageInspector storageInspector;
    private AuthenticationService authService;
    /**
     * When non-null this token wins over user and password in authenticate, and stop then leaves
     * the session open.
     */
    private String authToken;
    private String user;
    private String password;
    /**
     * Session produced by authenticate and installed into the security context by each operation;
     * it stays null until authenticate succeeds.
     */
    private RSAuthenticationToken auth;
    private BinaryBundleClient binaryBundleClient;
    private TXFormRevisionDataClient txformRevisionDataClient;
    /**
     * Only read by getServerInfo, which logs it as the host and port line.
     */
    private String serverConnectionInfo;
    private DownloadLogFilesServletClient downloadLogFilesServletClient;

    /**
     * Chooses token sign-in when authToken is set, else a username/password token built from user
     * and password; the result replaces auth, so calling it again switches sessions.
     */
    public void authenticate() throws Exception {
        try {
            if (authToken != null) {
                auth = authService.authenticateByToken(authToken);
            } else {
                auth = authService.authenticate(new UsernamePasswordAuthenticationToken(user, password));
            }
        } catch (BadCredentialsException ex) {
            // Only bad credentials are wrapped in a plain Exception; any other failure from the
            // authentication service propagates unchanged.
            throw new Exception("bad credentials", ex);
        }
    }

    @Override
    public void stop() {
        // A session obtained from a supplied token is left alone, so only a session this client
        // created itself is ended here.
        if (authToken == null) {
            if (auth != null) {
                try {
                    authService.unauthenticate(auth.getToken());
                } catch (Throwable t) {
                    // The failure is logged and swallowed so that super.stop still runs.
                    log.warn("can not unauthenticate: " + t.getMessage());
                }
            }
        }
        super.stop();
    }

    /**
     * Logs release.build read from the build.properties resource; the default "0.0.dev" is logged
     * when the resource is missing or unreadable, since a null stream makes the reader constructor
     * throw and the outer catch absorbs it.
     */
    public void getClientVersion() {
        String result = "0.0.dev";
        try {
            Properties p = new Properties();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(AdminClient.class.getResourceAsStream("/de/welreren/rs/client/build.properties")))) {
                p.load(reader);
            }
            // Missing keys fall back to "1.0" and "dev", so a file holding only release.name=2.3
            // yields "2.3.dev".
            String release = p.getProperty("release.name", "1.0");
            String build = p.getProperty("build.number", "dev");
            try {
                // Numeric builds are normalised, e.g. "0042" becomes "42" and the result "2.3.42";
                // a non-numeric build is kept as read.
                build = String.valueOf(Integer.parseInt(build));
            } catch (Exception ig) {}
            result = release + "." + build;
        } catch (Exception ig) {}
        log.info(result);
    }

    public void getServerVersion() throws RSException {
        // Installing auth first makes the admin service call run as the signed-in administrator;
        // the same step opens nearly every method below.
        SecurityContextHolder.getContext().setAuthentication(auth);
        ServerDescriptor serverDescriptor = this.adminService.getServerDescriptor();
        log.info("server-name: '" + serverDescriptor.getName() + "' server-version: " + serverDescriptor.getVersion());
    }

    public void getServerInfo() throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        ServerDescriptor serverDescriptor = this.adminService.getServerDescriptor();
        log.info("Name=" + serverDescriptor.getName());
        log.info("Host:Port=" + serverConnectionInfo);
        log.info("Version=" + serverDescriptor.getVersion());
        log.info("DB=" + serverDescriptor.getDatabase());
        // Each server property is printed as key=value after the fixed lines; keys are read as
        // Strings.
        for(Object next : serverDescriptor.getProperties().keySet()) {
            log.info(next + "=" + serverDescriptor.getProperties().getProperty( (String)next));
        }
    }

    public void createUser(String aEmail, String aPassword, String aFirstname, String aLastname) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Creation happens in two server calls: the user is created first and then activated.
        RSUser user = new RSUser();
        user.setEmail(aEmail);
        user.setPassword(aPassword);
        user.setFirstName(aFirstname);
        user.setLastName(aLastname);
        user = this.adminService.createUser(user);
        // The status is set on the object returned by createUser, so the update carries the ID the
        // server assigned.
        user.setStatus(RSUserStatus.ACTIVE);
        user = this.adminService.updateStandardUser(user);
        log.info("user[" + user.getID() + "] created");
        log.info("email[" + user.getEmail() + "]");
        log.info("firstname[" + user.getFirstName() + "]");
        log.info("lastname[" + user.getLastName() + "]");
    }

    public void listUsers() throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUserQuery query = new RSUserQuery();
        // Only ACTIVE users are requested; users in any other status are not listed.
        query.setStatus(RSUserStatus.ACTIVE);
        List<RSUser> users = this.adminService.getStandardUsersByQuery(query);
        log.info("active users:");
        RSUser next;
        for (Iterator<RSUser> it = users.iterator(); it.hasNext();) {
            next = it.next();
            log.info("user[" + next.getID() + "] email[" + next.getEmail() + "] firstname[" + next.getFirstName() + "] lastname[" + next.getLastName() + "]");
        }
    }

    public void listWorkspaceUsers(String aWorkspace) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSWorkspace workspace = this.adminService.getWorkspaceByName(aWorkspace);
        if (workspace == null) {
            throw new Exception("workspace not found[" + aWorkspace + "]");
        }
        // The ACL holds user IDs only, so each one is resolved with a separate lookup below.
        RSWorkspaceACL loaded = this.adminService.getWorkspaceACLByWorkspace(workspace.getID());
        log.info("users for workspace[" + aWorkspace + "]:");
        for (String next : loaded.getUsers()) {
            RSUser user = this.adminService.getStandardUserByID(next);
            if (user == null) {
                // The first unknown ID aborts the listing, after the users before it have already
                // been logged.
                throw UserUnknownException.byID(next);
            }
            log.info("user[" + user.getID() + "] email[" + user.getEmail() + "] firstname[" + user.getFirstName() + "] lastname[" + user.getLastName() + "]");
        }
    }

    public void listUserWorkspaces(String aEmail) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUser user = this.adminService.getStandardUserByEmail(aEmail);
        if (user == null) {
            throw new Exception("user not found[" + aEmail + "]");
        }
        // One ACL per workspace the user belongs to; each is resolved to its workspace by ID.
        List<RSWorkspaceACL> acls = this.adminService.getWorkspaceACLsByUser(user.getID());
        log.info("workspaces for user[" + aEmail + "]:");
        for (RSWorkspaceACL next : acls) {
            RSWorkspace ws = this.adminService.getWorkspaceByID(next.getWorkspace());
            if(ws == null) {
                // An ACL pointing at a missing workspace stops the listing with an unknown-entity
                // error.
                throw new RSUnknownEntityException("workspace", next.getWorkspace());
            }
            log.info("workspace id[" + ws.getID() + "] name[" + ws.getName() + "]");
        }
    }

    public void listWorkspaces() throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSWorkspaceQuery query = new RSWorkspaceQuery();
        // A single query capped at 100 results; there is no paging, so workspaces past the first
        // 100 are never shown.
        query.setLimit(100);
        List<RSWorkspace> workspaces = this.adminService.getWorkspacesByQuery(query);
        log.info("first 100 workspaces:");
        for (RSWorkspace next : workspaces) {
            log.info("workspace[" + next.getID() + "] name[" + next.getName() + "]");
        }
    }

    public void changePassword(String aEmail, String aOldPassword, String aNewPassword) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Looks the user up with getUserByEmail, whereas deleteUser and the workspace assignments
        // use getStandardUserByEmail.
        RSUser user = this.adminService.getUserByEmail(aEmail);
        if (user == null) {
            throw UserUnknownException.byEmail(aEmail);
        }
        // The old password is passed to the server along with the new one; resetPassword below
        // sets a new password without it.
        this.adminService.changeUserPassword(user.getID(), aOldPassword, aNewPassword);
        log.info("password changed for user[" + user.getID() + "]");
    }

    public void resetPassword(String aEmail, String aNewPassword) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUser user = this.adminService.getUserByEmail(aEmail);
        if (user == null) {
            throw UserUnknownException.byEmail(aEmail);
        }
        this.adminService.resetUserPassword(user.getID(), aNewPassword);
        log.info("password reset for user[" + user.getID() + "]");
    }

    public void deleteUser(String aEmail) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUser user = this.adminService.getStandardUserByEmail(aEmail);
        if (user == null) {
            throw UserUnknownException.byEmail(aEmail);
        }
        // Deletion is by the ID found through the e-mail lookup, so an unknown address fails
        // before anything is deleted.
        this.adminService.deleteUser(user.getID());
        log.info("user[" + user.getID() + "] deleted");
    }

    public void createWorkspace(String aWorkspaceName) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSWorkspace workspace = new RSWorkspace();
        workspace.setName(aWorkspaceName);
        // The returned workspace replaces the local one so the log shows the server-assigned ID.
        workspace = this.adminService.createWorkspace(workspace);
        log.info("workspace[" + workspace.getName() + "] id[" + workspace.getID() + "] created");
    }

    /**
     * Both the user and the workspace must exist; the admin flag is passed through to
     * addUserToWorkspace and only changes the log wording.
     */
    public void assignWorkspaceToUser(String aWorkspace, String aEmail, boolean aAdmin) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUser user = this.adminService.getStandardUserByEmail(aEmail);
        if (user == null) {
            throw new Exception("user not found[" + aEmail + "]");
        }
        RSWorkspace workspace = this.adminService.getWorkspaceByName(aWorkspace);
        if (workspace == null) {
            throw new Exception("workspace not found[" + aWorkspace + "]");
        }
        this.adminService.addUserToWorkspace(user.getID(), workspace.getID(), aAdmin);
        if (aAdmin) {
            log.info("workspace[" + aWorkspace + "] assigned to user[" + user.getEmail() + "] with admin rights");
        } else {
            log.info("workspace[" + aWorkspace + "] assigned to user[" + user.getEmail() + "]");
        }
    }

    public void unassignWorkspaceFromUser(String aWorkspace, String aEmail) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSUser user = this.adminService.getStandardUserByEmail(aEmail);
        if (user == null) {
            throw new Exception("user not found[" + aEmail + "]");
        }
        RSWorkspace workspace = this.adminService.getWorkspaceByName(aWorkspace);
        if (workspace == null) {
            throw new Exception("workspace not found[" + aWorkspace + "]");
        }
        this.adminService.removeUserFromWorkspace(user.getID(), workspace.getID());
        log.info("workspace[" + aWorkspace + "] unassigned from user[" + user.getEmail() + "]");
    }

    public void renameWorkspace(String aOldWorkspace, String aNewWorkspace) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // The workspace is loaded by its old name, renamed in memory and written back whole
        // through updateWorkspace.
        RSWorkspace loaded = this.adminService.getWorkspaceByName(aOldWorkspace);
        if (loaded == null) {
            throw new Exception("workspace not found[" + aOldWorkspace + "]");
        }
        loaded.setName(aNewWorkspace);
        this.adminService.updateWorkspace(loaded);
        log.info("workspace[" + loaded.getID() + "] renamed from[" + aOldWorkspace + "] to[" + aNewWorkspace + "]");
    }

    /**
     * Copies name, description and workspace ID onto the font and adds an "unknown" entry for each
     * requested variant; a false flag adds nothing and removes nothing, so refilling an existing
     * font never drops a variant it already has.
     */
    private RSWorkspaceFont fillFont(RSWorkspaceFont aFont, String aFontName, String aDescription, String aWorkspaceID, boolean aRegular, boolean aBold, boolean aItalic, boolean aBoldItalic) {
        aFont.setName(aFontName);
        aFont.setDescription(aDescription);
        aFont.setWorkspace(aWorkspaceID);
        if(aRegular) {
            aFont.addRegular("unknown");
        }
        if(aBold) {
            aFont.addBold("unknown");
        }
        if(aItalic) {
            aFont.addItalic("unknown");
        }
        if(aBoldItalic) {
            aFont.addBoldItalic("unknown");
        }
        return aFont;
    }

    public void createFont(String aFontName, String aDescription, String aWorkspaceName, boolean aRegular, boolean aBold, boolean aItalic, boolean aBoldItalic) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSWorkspace workspace = this.adminService.getWorkspaceByName(aWorkspaceName);
        if (workspace == null) {
            throw new Exception("workspace not found[" + aWorkspaceName + "]");
        }
        // Create-or-update keyed on font name within the workspace: an existing font is refilled
        // and updated, otherwise a new one is created.
        RSWorkspaceFont font = this.adminService.getFontByNameAndWorkspace(aFontName, workspace.getID());
        if(font != null) {
            font = this.adminService.updateFont(this.fillFont(font, aFontName, aDescription, workspace.getID(), aRegular, aBold, aItalic, aBoldItalic));
            log.info("workspace font[" + font.getName() + "] id[" + font.getID() + "] updated");
        } else {
            font = this.adminService.createFont(this.fillFont(new RSWorkspaceFont(), aFontName, aDescription, workspace.getID(), aRegular, aBold, aItalic, aBoldItalic));
            log.info("workspace font[" + font.getName() + "] id[" + font.getID() + "] created");
        }
    }

    public void listFonts(String aWorkspaceName) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        RSWorkspace workspace = this.adminService.getWorkspaceByName(aWorkspaceName);
        if (workspace == null) {
            throw new Exception("workspace not found[" + aWorkspaceName + "]");
        }
        List<RSWorkspaceFont> fonts = this.adminService.getFontsByWorkspace(workspace.getID());
        log.info("fonts for workspace[" + aWorkspaceName + "] :");
        for (RSWorkspaceFont next : fonts) {
            // One line per font with a fixed slot per variant, e.g. a font with regular and italic
            // only prints "name[X] id[Y] regular - italic -".
            log.info("name[" + next.getName() + "] id[" + next.getID() + "]" +
                    (next.hasRegular() ? " regular" : " -") +
                    (next.hasBold() ? " bold" : " -") +
                    (next.hasItalic() ? " italic" : " -") +
                    (next.hasBoldItalic() ? " bold-italic" : " -"));
        }
    }

    public void listOnlineUsers() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Logs only e-mail addresses, one per online standard user.
        List<RSUser> users = this.adminService.getOnlineStandardUsers();
        for (RSUser next : users) {
            log.info(next.getEmail());
        }
    }

    public void fetchProductionBundleByID(String aDestination, String aBundleID) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Downloads into the given destination path; the null and true arguments are passed
        // straight to the fetcher.
        this.productionBundleFetcher.fetchProductionBundleByID(new File(aDestination), aBundleID, null, true);
        log.info("production-bundle[" + aBundleID + "] fetched");
    }

    public void fetchProductionBundleByDocxworldContract(String aDestination, String aContract) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        ProductionBundleFetchResult result = this.productionBundleFetcher.fetchProductionBundleByDocxworldContract(new File(aDestination), aContract, null, true);
        // An empty result or a result without a bundle is reported as an error instead of logging
        // success.
        if ((result == null) || (result.getProductionBundle() == null)) {
            throw new Exception("no production-bundle found for docxworld-contract[" + aContract + "]");
        }
        log.info("production-bundle[" + result.getProductionBundle().getID() + "] for docxworld-contract[" + aContract + "] fetched");
    }

    public void fetchProductionBundleByLinkName(String aDestination, String aName) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Same handling as the contract variant, keyed by link name instead of contract.
        ProductionBundleFetchResult result = this.productionBundleFetcher.fetchProductionBundleByLinkName(new File(aDestination), aName, null, true);
        if ((result == null) || (result.getProductionBundle() == null)) {
            throw new Exception("no production-bundle found for productionbundle-linkname[" + aName + "]");
        }
        log.info("production-bundle[" + result.getProductionBundle().getID() + "] for productionbundle-linkname[" + aName + "] fetched");
    }

    public void scheduleGC() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // The ID of the newest GC record is captured before scheduling, so a finished run is
        // recognised by a record with a different ID.
        StorageGCRecord record = this.storageInspector.getLastStorageGCRecord();
        String lastID = record == null ? null : record.getID();
        this.storageInspector.scheduleGC();
        log.info("garbage collector scheduled - waiting now for execution...");
        // With no earlier record, any record ends the wait; otherwise polling continues every 5
        // seconds until the last record's ID changes, with no upper bound on waiting.
        while (record == null || record.getID().equals(lastID)) {
            Thread.sleep(5000L);
            record = this.storageInspector.getLastStorageGCRecord();
        }
        log.info("garbage collector executed");
        log.info("gc execution time      : " + record.getTime());
        log.info("collected items        : " + record.getItems());
        log.info("collected garbage size : " + record.getSize());
    }

    public void scheduleStorageInfoUpdate() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        StorageInfoRecord record = null;
        // The returned token is the ID the finished info record will carry, so completion is
        // matched on that exact ID rather than on any change.
        String token = this.storageInspector.scheduleInfoUpdate();
        log.info("storage-info update scheduled - waiting now for execution...");
        // Starting from a null record forces at least one 5-second sleep before the first poll.
        while (record == null ||  ! record.getID().equals(token)) {
            Thread.sleep(5000L);
            record = this.storageInspector.getLastStorageInfoRecord();
        }
        log.info("storage-info updated");
        log.info("update execution time    : " + record.getTime());
        log.info("storage items            : " + record.getItems());
        log.info("referenced storage items : " + record.getReferencedItems());
        log.info("storage item references  : " + record.getReferences());
        log.info("storage size             : " + record.getSize());
        log.info("\n");
        // One block per storage bucket, keyed by bucket name, with work dir, item count, size and
        // free space.
        for (String next : record.getBuckets().keySet()) {
            log.info("storage bucket : " + next);
            log.info("workdir        : " + record.getBucketWorkDir(next));
            log.info("items          : " + record.getBucketItems(next));
            log.info("size           : " + record.getBucketSize(next));
            log.info("free space     : " + record.getBucketFreeSpace(next) + "bytes");
            log.info("\n");
        }
        log.info("\n");
        // The cast to Object lets the conditional yield either the count or the text "none".
        log.info("missing files: " + ((record.getMissingFilesCounter() > 0) ? (Object) record.getMissingFilesCounter() : "none"));
        for (String next : record.getMissingFileRecords()) {
            log.info("\n");
            log.info(next);
        }
        // A counter larger than the list means the server sent only part of the records, e.g. 12
        // missing files with 10 records prints ten entries followed by "...".
        if (record.getMissingFilesCounter() > record.getMissingFileRecords().size()) {
            log.info("\n...");
        }
        log.info("\n");
        log.info("missing items: " + ((record.getMissingItemsCounter() > 0) ? (Object) record.getMissingItemsCounter() : "none"));
        for (String next : record.getMissingItemRecords()) {
            log.info("\n");
            log.info(next);
        }
        // Same truncation marker for missing items.
        if (record.getMissingItemsCounter() > record.getMissingItemRecords().size()) {
            log.info("\n...");
        }
    }

    public void scheduleDBBackup() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Only schedules the backup; unlike the storage jobs it does not wait for it to run.
        this.adminService.scheduleDBBackup();
        log.info("db-backup scheduled");
    }

    public void createBinary(String aBinary) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Uploads the local file and logs the bundle identifier returned by the client.
        String binary = this.binaryBundleClient.createBinaryBundle(new File(aBinary), null, true);
        log.info("binary-bundle[" + binary + "] created for file[" + aBinary + "]");
    }

    public void fetchBinaryBundleByID(String aDestination, String aBundleID) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        this.binaryBundleClient.fetchBinaryBundleByID(new File(aDestination), aBundleID, null, true);
        log.info("binary-bundle[" + aBundleID + "] fetched");
    }

    public void deleteBinaryBundle(String aBundleID) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // The true flag is passed through to the client unchanged.
        this.binaryBundleClient.deleteBinaryBundle(aBundleID, true);
        log.info("binary-bundle[" + aBundleID + "] deleted");
    }

    public void listBinaryBundles() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        List<RSBinaryBundle> binaries = this.binaryBundleClient.getAll(true);
        log.info("found binary-bundles:");
        for (RSBinaryBundle next : binaries) {
            // Each bundle is logged through its own string form.
            log.info(next);
        }
    }

    /**
     * Authentication-group tokens are resolved to the holder's e-mail via authService; a failed or
     * empty lookup gives "unknown", and any other token reports its group.
     */
    private String getLockOwner(RSLockToken aToken) {
        if (LockTokenUtil.isAuthenticationGroupToken(aToken)) {
            RSUser user = null;
            try {
                user = authService.getUserByToken(LockTokenUtil.getAuthentication(aToken));
            } catch (Exception ex){}
            return (user == null) ? "unknown" : user.getEmail();
        } else {
            return aToken.getGroup();
        }
    }

    public void listAllLocks() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        List<RSLockToken> locks = this.adminService.listAllLocks();
        log.info("found locks:");
        for(RSLockToken next : locks) {
            // Each line is the token followed by "|" and the owner from getLockOwner.
            log.info(next + "|" + getLockOwner(next));
        }
    }

    public void removeAllLocks() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Releases every lock on the server, not just locks held by this session.
        this.adminService.removeAllLocks();
        log.info("all locks released");
    }

    public void removeLock(String aID) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        this.adminService.removeLockByID(aID);
        log.info("lock[" + aID + "] released");
    }

    public void scheduleUserLocksCollector() throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Only schedules the collector and returns at once.
        this.adminService.scheduleUserLocksCollector();
        log.info("user-locks-collector scheduled");
    }

    public void fetchTXData(String aDestination, String aTXFormRevisionID) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // The destination is passed as a path string, unlike the File destinations used elsewhere.
        this.txformRevisionDataClient.fetchTXFormRevisionData(aDestination, aTXFormRevisionID, null);
        log.info("txform-revision data fetched");
    }

    public void fetchLogFiles(String aDestination) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Downloads the server's log files into the destination directory through the servlet
        // client.
        this.downloadLogFilesServletClient.fetchLogFiles(new File(aDestination), null);
        log.info("log-files fetched");
    }

    /**
     * No security context is set here; the test gets auth and the admin service directly and is
     * configured with ID, thread count and iteration count before run.
     */
    public void testSchemaRevisionConcurrentModifications(String aID, int aThreads, int aIterations) throws Exception {
        SchemaRevisionConcurrentModificationTest test = new SchemaRevisionConcurrentModificationTest();
        test.setID(aID);
        test.setAdminService(this.adminService);
        test.setAuthentication(auth);
        test.setThreadsNumber(aThreads);
        test.setIterationsNumber(aIterations);
        test.run();
        // Reached only when run returns normally; a failed test surfaces as the thrown exception.
        log.info("test was sucessful");
    }

    /**
     * Same configuration and success logging as the schema test, for a txform revision ID.
     */
    public void testTXFormRevisionConcurrentModifications(String aID, int aThreads, int aIterations) throws Exception {
        TXFormRevisionConcurrentModificationTest test = new TXFormRevisionConcurrentModificationTest();
        test.setID(aID);
        test.setAdminService(this.adminService);
        test.setAuthentication(auth);
        test.setThreadsNumber(aThreads);
        test.setIterationsNumber(aIterations);
        test.run();
        log.info("test was sucessful");
    }

    public void activate(String aID) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        // Activation and deactivation take a bare ID and are forwarded to the admin service
        // unchanged.
        this.adminService.activate(aID);
        log.info("activated[" + aID + "]");
    }

    public void deactivate(String aID) throws RSException {
        SecurityContextHolder.getContext().setAuthentication(auth);
        this.adminService.deactivate(aID);
        log.info("deactivated[" + aID + "]");
    }

    /**
     * Setters wire collaborators and credentials; authService plus either authToken or user and
     * password must be set before authenticate is called.
     */
    public void setAdminService(AdminService aAdminService) { this.adminService = aAdminService; }

    public void setProductionBundleFetcher(ProductionBundleFetcher aProductionBundleFetcher) { this.productionBundleFetcher = aProductionBundleFetcher; }

    public void setAuthService(AuthenticationService aAuthService) { this.authService = aAuthService; }

    public void setUser(String aUser) { this.user = aUser; }

    public void setPassword(String aPassword) { this.password = aPassword; }

    public void setAuthToken(String aAuthToken) { this.authToken = aAuthToken; }

    public void setStorageInspector(StorageInspector aStorageInspector) { this.storageInspector = aStorageInspector; }

    public void setBinaryBundleClient(BinaryBundleClient aBinaryBundleClient) { this.binaryBundleClient = aBinaryBundleClient; }

    public void setTxformRevisionDataClient(TXFormRevisionDataClient aTxformRevisionDataClient) { this.txformRevisionDataClient = aTxformRevisionDataClient; }

    public void setServerConnectionInfo(String aServerConnectionInfo) { this.serverConnectionInfo = aServerConnectionInfo; }

    public void setDownloadLogFilesServletClient(DownloadLogFilesServletClient aDownloadLogFilesServletClient) { this.downloadLogFilesServletClient = aDownloadLogFilesServletClient; }
}
