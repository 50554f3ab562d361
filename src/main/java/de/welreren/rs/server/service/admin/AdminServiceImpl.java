/*
 * Exposes administrative operations for workspaces, fonts, users, ACLs, binary bundles, locks and
 * revisions, mostly by forwarding each call to one injected service and returning its result or
 * exception unchanged. The services are wired through the setters at the end of the class, and a
 * method fails with a NullPointerException if its service was never set. Methods with Standard in
 * their name add a guard that hides or refuses users flagged as admin or production. Activation
 * and deactivation work on any entity kind by probing several services in a fixed order until one
 * of them knows the ID.
 */
package de.welreren.rs.server.service.admin;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserACLService;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSEntityNavigationStructure;
import de.welreren.rs.core.api.RSEntityUsageGraph;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.ServerDescriptorService;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.server.service.ServerMaintenanceServiceImpl;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.RSWorkspaceQuery;
import de.welreren.rs.workspace.api.font.FontService;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceExplorerService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;
import de.welreren.rs.workspace.service.lock.RSLockCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Server-side implementation of {@link AdminService},
 * delegating to the underlying services.
 */
public class AdminServiceImpl implements AdminService {

	/** property link to {@link WorkspaceACLService} endpoint */
	private WorkspaceACLService workspaceACLService;
	/** property link to {@link WorkspaceService} endpoint */
	private WorkspaceService workspaceService;
	/** property link to {@link UserService} endpoint */
	private UserService userService;
	/** property link to {@link UserACLService} endpoint */
	private UserACLService userACLService;
	/** property link to {@link BinaryBundleService} endpoint */
	private BinaryBundleService binaryBundleService;
	/** property link to {@link LockService} endpoint */
	private LockService lockService;
	/** property link to {@link RSLockCollector} endpoint */
	private RSLockCollector lockCollector;
	/** property link to {@link SchemaService} endpoint */
	private SchemaService schemaService;
	/** property link to {@link SchemaRevisionService} endpoint */
	private SchemaRevisionService schemaRevisionService;
	/** property link to {@link TXFormService} endpoint */
	private TXFormService txformService;
	/** property link to {@link TXFormRevisionService} endpoint */
	private TXFormRevisionService txformRevisionService;
	/** property link to {@link LibraryService} endpoint */
	private LibraryService libraryService;
	/** property link to {@link LibraryRevisionService} endpoint */
	private LibraryRevisionService libraryRevisionService;
	/** property link to {@link ProductionBundleService} endpoint */
	private ProductionBundleService productionBundleService;
	/** property link to {@link FontService} endpoint */
	private FontService fontService;
	/** property link to {@link ServerMaintenanceServiceImpl} endpoint */
	private ServerMaintenanceServiceImpl serverMaintenanceService;
	/** property link to {@link ServerDescriptorService} endpoint */
	private ServerDescriptorService serverDescriptorService;
	/** property link to {@link WorkspaceExplorerService} root-service */
	private WorkspaceExplorerService workspaceExplorerService;
	/** property link to {@link AuthenticationService} root-service */
	private AuthenticationService authService;

	/**
	 * Navigation and usage-graph lookups both go to the workspace explorer service, which holds
	 * the entity relations.
	 */
	@Override
	public RSEntityUsageGraph<? extends RSEntity> getUsageGraphByID(String aID)
			throws RSException {
		return workspaceExplorerService.getUsageGraphByID(aID);
	}

	@Override
	public RSEntityNavigationStructure<? extends RSEntity> getNavigationStructure(
			String aWorkspaceID) throws RSException {
		return workspaceExplorerService.getNavigationStructure(aWorkspaceID);
	}
	
	@Override
	public ServerDescriptor getServerDescriptor() throws RSException {
		return serverDescriptorService.getServerDescriptor();
	}

	/**
	 * The workspace ACL methods here and below pass their arguments straight to the workspace ACL
	 * service without extra checks.
	 */
	@Override
	public RSWorkspaceACL getWorkspaceACLByID(String aID) throws RSException {
		return workspaceACLService.getByID(aID);
	}

	@Override
	public List<RSWorkspaceACL> getWorkspaceACLsByUser(String aUser)
			throws RSException {
		return workspaceACLService.getByUser(aUser);
	}

	@Override
	public RSWorkspaceACL getWorkspaceACLByWorkspace(String aWorkspace)
			throws RSException {
		return workspaceACLService.getByWorkspace(aWorkspace);
	}

	@Override
	public RSWorkspaceACL addUserToWorkspace(String aUser, String aWorkspace,
			boolean aAdmin) throws RSException {
		return workspaceACLService.addUserToWorkspace(aUser, aWorkspace, aAdmin);
	}

	@Override
	public RSWorkspaceACL removeUserFromWorkspace(String aUser,
			String aWorkspace) throws RSException {
		return workspaceACLService.removeUserFromWorkspace(aUser, aWorkspace);
	}

	/**
	 * Assigning one workspace to many users yields a single ACL, while assigning one user to many
	 * workspaces yields a list, as each service method returns.
	 */
	@Override
	public RSWorkspaceACL assignWorkspaceToUsers(String aWorkspace,
			List<RSProperties> aUsers) throws RSException {
		return workspaceACLService.assignWorkspaceToUsers(aWorkspace, aUsers);
	}

	@Override
	public List<RSWorkspaceACL> assignUserToWorkspaces(String aUser,
			List<RSProperties> aWorkspaces) throws RSException {
		return workspaceACLService.assignUserToWorkspaces(aUser, aWorkspaces);
	}

	/**
	 * Workspace create, update and lookups are plain forwards, so validation and uniqueness rules
	 * live in the workspace service.
	 */
	@Override
	public RSWorkspace createWorkspace(RSWorkspace aWorkspace)
			throws RSException {
		return workspaceService.create(aWorkspace);
	}

	@Override
	public RSWorkspace updateWorkspace(RSWorkspace aWorkspace)
			throws RSException {
		return workspaceService.update(aWorkspace);
	}

	@Override
	public RSWorkspace getWorkspaceByID(String aID) throws RSException {
		return workspaceService.getByID(aID);
	}

	@Override
	public RSWorkspace getWorkspaceByName(String aName) throws RSException {
		return workspaceService.getByName(aName);
	}

	@Override
	public List<RSWorkspace> getWorkspacesByQuery(RSWorkspaceQuery aQuery)
			throws RSException {
		return workspaceService.getByQuery(aQuery);
	}

	/**
	 * Font operations are scoped by workspace only in the name and list lookups; create and update
	 * take the font object as given.
	 */
	@Override
	public RSWorkspaceFont createFont(RSWorkspaceFont aFont)
			throws RSException {
		return fontService.create(aFont);
	}

	@Override
	public RSWorkspaceFont updateFont(RSWorkspaceFont aFont)
			throws RSException {
		return fontService.update(aFont);
	}

	@Override
	public RSWorkspaceFont getFontByID(String aID) throws RSException {
		return fontService.getByID(aID);
	}

	@Override
	public RSWorkspaceFont getFontByNameAndWorkspace(String aName, String aWorkspace)
			throws RSException {
		return fontService.getByNameAndWorkspace(aName, aWorkspace);
	}

	@Override
	public List<RSWorkspaceFont> getFontsByWorkspace(String aWorkspace) throws RSException {
		return fontService.getByWorkspace(aWorkspace);
	}

	/**
	 * No system-user check is made on creation, unlike the Standard variants further down.
	 */
	@Override
	public RSUser createUser(RSUser aUser) throws RSException {
		return userService.create(aUser);
	}

	/**
	 * Returns null for three cases: unknown ID, admin user and production user. Callers cannot
	 * tell "not found" from "hidden"; for example, an ID that belongs to an admin gives the same
	 * null as a missing ID.
	 */
	@Override
	public RSUser getStandardUserByID(String aID) throws RSException {
		RSUser user = userService.getByID(aID);
		if (user == null || user.isAdmin() || user.isProduction()) {
			// invisible for standard user management
			return null;
		}
		return user;
	}

	/**
	 * Unfiltered counterpart that also returns admin and production users.
	 */
	@Override
	public RSUser getUserByID(String aID) throws RSException {
		return userService.getByID(aID);
	}

	/**
	 * Same hiding rule as the ID lookup, applied to the user found by email.
	 */
	@Override
	public RSUser getStandardUserByEmail(String aEmail) throws RSException {
		RSUser user = userService.getByEmail(aEmail);
		if (user == null || user.isAdmin() || user.isProduction()) {
			// invisible for standard user management
			return null;
		}
		return user;
	}

	@Override
	public RSUser getUserByEmail(String aEmail) throws RSException {
		return userService.getByEmail(aEmail);
	}

	/**
	 * The guard reads the flags of the stored record fetched by aUser's ID, so aUser must not be
	 * null. If no stored record exists, the check is skipped and the user service decides how to
	 * handle the update.
	 */
	@Override
	public RSUser updateStandardUser(RSUser aUser) throws RSException {
		RSUser user = userService.getByID(aUser.getID());
		if (user != null && (user.isAdmin() || user.isProduction())) {
			// invisible for standard user management
			throw new RSException("access denied for update of system-users");
		}
		return userService.update(aUser);
	}

	/**
	 * Unguarded update, usable on admin and production users as well.
	 */
	@Override
	public RSUser updateUser(RSUser aUser) throws RSException {
		return userService.update(aUser);
	}

	/**
	 * Deletion applies no system-user filter.
	 */
	@Override
	public void deleteUser(String aID) throws RSException {
		userService.delete(aID);
	}

	/**
	 * Filters in memory after the full query, keeping the service's order in a new list. For
	 * example, a query returning three users of which one is admin yields a list of two. A null
	 * element in the service result would throw here.
	 */
	@Override
	public List<RSUser> getStandardUsersByQuery(RSUserQuery aQuery)
			throws RSException {
		List<RSUser> users = userService.getByQuery(aQuery);
		List<RSUser> result = new ArrayList<RSUser>();
		for (RSUser next : users) {
			if (!(next.isAdmin() || next.isProduction())) {
				result.add(next);
			}
		}
		return result;
	}

	/**
	 * Unfiltered query result, returned as the service built it.
	 */
	@Override
	public List<RSUser> getUsersByQuery(RSUserQuery aQuery) throws RSException {
		return userService.getByQuery(aQuery);
	}

	/**
	 * Same guard as updateStandardUser: a system user raises an exception, while an unknown ID is
	 * passed on to the user service unchanged.
	 */
	@Override
	public RSUser changeStandardUserPassword(String aID, String aOldPassword,
			String aNewPassword) throws RSException {
		RSUser user = userService.getByID(aID);
		if (user != null && (user.isAdmin() || user.isProduction())) {
			// invisible for standard user management
			throw new RSException("access denied for update of system-users");
		}
		return userService.changePassword(aID, aOldPassword, aNewPassword);
	}

	@Override
	public RSUser changeUserPassword(String aID, String aOldPassword,
			String aNewPassword) throws RSException {
		return userService.changePassword(aID, aOldPassword, aNewPassword);
	}

	/**
	 * Reset skips the old-password check of changePassword but keeps the system-user guard.
	 */
	@Override
	public RSUser resetStandardUserPassword(String aID, String aNewPassword)
			throws RSException {
		RSUser user = userService.getByID(aID);
		if (user != null && (user.isAdmin() || user.isProduction())) {
			// invisible for standard user management
			throw new RSException("access denied for update of system-users");
		}
		return userService.resetPassword(aID, aNewPassword);
	}

	/**
	 * Unguarded reset, also applicable to admin and production users.
	 */
	@Override
	public RSUser resetUserPassword(String aID, String aNewPassword)
			throws RSException {
		return userService.resetPassword(aID, aNewPassword);
	}

	/**
	 * Builds one entry per authentication token, so a user holding several tokens appears several
	 * times. Whatever getUserByToken returns, null included, is added without checks.
	 */
	@Override
	public List<RSUser> getOnlineUsers() throws RSException {
		List<RSUser> result = new ArrayList<RSUser>();
		for (RSAuthenticationToken next : authService.getAll() ) {
			result.add(authService.getUserByToken(next.getToken()));
		}
		return result;
	}

	/**
	 * Skips null lookups and system users but, like getOnlineUsers, keeps duplicates for users
	 * with several tokens.
	 */
	@Override
	public List<RSUser> getOnlineStandardUsers() throws RSException {
		List<RSUser> result = new ArrayList<RSUser>();
		for (RSAuthenticationToken next : authService.getAll() ) {
			RSUser user = authService.getUserByToken(next.getToken());
			if (user != null && !(user.isAdmin() || user.isProduction())) {
				result.add(user);
			}
		}
		return result;
	}

	/**
	 * Updates go through the role-name variant of the ACL service, and reads use the variant that
	 * includes system users and basic role names.
	 */
	@Override
	public RSUserACL updateUserACL(RSUserACL aUserACL) throws RSException {
		return userACLService.updateWithRoleNames(aUserACL);
	}

	@Override
	public RSUserACL getUserACLByUser(String aUser) throws RSException {
		return userACLService.getWithSystemUsersAndBasicRoleNamesByUser(aUser);
	}

	/**
	 * Custom and basic role names come from separate service calls; nothing here merges them.
	 */
	@Override
	public List<String> getAllCustomRoleNames() throws RSException {
		return userACLService.getAllCustomRoleNames();
	}
	
	@Override
	public List<String> getAllBasicRoleNames() throws RSException {
		return userACLService.getAllBasicRoleNames();
	}

	/**
	 * Binary bundle operations forward one-to-one to the binary bundle service.
	 */
	@Override
	public List<RSBinaryBundle> getBinaryBundles() throws RSException {
		return binaryBundleService.getAll();
	}

	@Override
	public RSBinaryBundle getBinaryBundle(String aID) throws RSException {
		return binaryBundleService.getByID(aID);
	}

	@Override
	public RSBinaryBundle createBinaryBundle(RSBinaryBundle aBinaryBundle)
			throws RSException {
		return binaryBundleService.create(aBinaryBundle);
	}

	@Override
	public RSBinaryBundle updateBinaryBundle(RSBinaryBundle aBinaryBundle)
			throws RSException {
		return binaryBundleService.update(aBinaryBundle);
	}

	@Override
	public void deleteBinaryBundle(String aID) throws RSException {
		binaryBundleService.delete(aID);
	}

	/**
	 * Releases every lock held on the server, not only those of one user.
	 */
	@Override
	public void removeAllLocks() throws RSException {
		lockService.releaseAll();
	}
	
	/**
	 * Releases a single lock, passing true as the second argument to the lock service.
	 */
	@Override
	public void removeLockByID(String aID) throws RSException {
		lockService.release(aID, true);
	}

	/**
	 * Lists the lock tokens as returned by the lock service.
	 */
	@Override
	public List<RSLockToken> listAllLocks() throws RSException {
		return lockService.getAll();
	}

	/**
	 * Delegates to the lock collector, and returns when that call returns.
	 */
	@Override
	public void scheduleUserLocksCollector() throws RSException {
		lockCollector.scheduleUserLocksCollector();
	}
	
	/**
	 * Uses the concrete maintenance implementation injected below rather than an interface.
	 */
	@Override
	public void scheduleDBBackup() throws RSException {
		serverMaintenanceService.scheduleDBBackup();
	}

	/**
	 * Schema revision access and locking. lockSchemaRevision passes true to lock, and
	 * updateLockedSchemaRevision goes through updateLocked, so any rules about holding the lock
	 * are enforced in the revision service.
	 */
	@Override
	public RSRevision<RSSchemaContent> getSchemaRevisionByID(String aID)
			throws RSException {
		return schemaRevisionService.getByID(aID);
	}

	@Override
	public RSRevision<RSSchemaContent> lockSchemaRevision(String aID)
			throws RSException {
		return schemaRevisionService.lock(aID, true);
	}

	@Override
	public RSRevision<RSSchemaContent> releaseSchemaRevisionLocks(String aID,
			List<String> aLocks) throws RSException {
		return schemaRevisionService.releaseLocks(aID, aLocks);
	}

	@Override
	public RSRevision<RSSchemaContent> updateLockedSchemaRevision(
			RSRevision<RSSchemaContent> aRevision) throws RSException {
		return schemaRevisionService.updateLocked(aRevision);
	}
	
	/**
	 * TXForm revision methods mirror the schema revision ones, including the true flag on lock.
	 */
	@Override
	public RSRevision<RSTXFormContent> getTXFormRevisionByID(String aID)
			throws RSException {
		return txformRevisionService.getByID(aID);
	}

	@Override
	public RSRevision<RSTXFormContent> lockTXFormRevision(String aID)
			throws RSException {
		return txformRevisionService.lock(aID, true);
	}

	@Override
	public RSRevision<RSTXFormContent> releaseTXFormRevisionLocks(String aID,
			List<String> aLocks) throws RSException {
		return txformRevisionService.releaseLocks(aID, aLocks);
	}

	@Override
	public RSRevision<RSTXFormContent> updateLockedTXFormRevision(
			RSRevision<RSTXFormContent> aRevision) throws RSException {
		return txformRevisionService.updateLocked(aRevision);
	}

	/**
	 * a generic method set a new lifecycle-phase to the object 
	 * identified by its ID
	 * @param aID The id of the object
	 * @param aPhase The new phase
	 * @return The changed object
	 * @throws RSException If an error occur
	 */
	private RSEntity doSetPhase(String aID, RSLifecyclePhase aPhase) throws RSException {
		// Probes services in this order: txform, library, schema, txform revision, library
		// revision, schema revision, production bundle. The first non-null lookup wins, so an ID
		// known to several services is handled by the earliest. Example: activating an inactive
		// library revision gets null from the first four lookups, then finds it in
		// libraryRevisionService and calls switchToLifecyclePhase(aID, ACTIVE).
		try {
			// Each lookup result is cast to the type its service serves. A ClassCastException
			// would be caught by the generic handler below and turned into an RSException.
			RSEntity entity = txformService.getByID(aID);
			if (entity != null) {
				// An unchanged phase returns the entity as loaded, without calling the switch
				// method. aPhase must not be null, because equals is called on it.
				if (aPhase.equals(((RSTXForm) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return txformService.switchToLifecyclePhase(aID, aPhase);
			}
			entity = libraryService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSLibrary) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return libraryService.switchToLifecyclePhase(aID, aPhase);
			}
			entity = schemaService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSSchema) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return schemaService.switchToLifecyclePhase(aID, aPhase);
			}
			// The three revision kinds share the phase check through RSRevision<?>, since only
			// their services differ.
			entity = txformRevisionService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSRevision<?>) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return txformRevisionService.switchToLifecyclePhase(aID, aPhase);
			}
			entity = libraryRevisionService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSRevision<?>) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return libraryRevisionService.switchToLifecyclePhase(aID, aPhase);
			}
			entity = schemaRevisionService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSRevision<?>) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return schemaRevisionService.switchToLifecyclePhase(aID, aPhase);
			}
			// Production bundles are checked last. If this lookup is null too, the ID is unknown
			// to every probed service.
			entity = productionBundleService.getByID(aID);
			if (entity != null) {
				if (aPhase.equals(((RSProductionBundle) entity).getPhase())) {
					// nothing to do
					return entity;
				}
				return productionBundleService.switchToLifecyclePhase(aID, aPhase);
			} else {
				// The message embeds the ID in brackets, for example "no object found for id[x]"
				// for ID x.
				throw new RSException(new StringBuilder("no object found for id[").append(aID).append("]").toString());
			}
		} catch (RSException e) {
			// Rethrowing RSException as is keeps it from being wrapped again by the generic catch.
			throw e;
		} catch (Exception e) {
			// Any other exception, runtime ones included, is wrapped with its message and kept as
			// the cause.
			throw new RSException(e.getMessage(),e);
		}
	}
	
	/**
	 * Activation and deactivation differ only in the target phase passed to doSetPhase.
	 */
	@Override
	public RSEntity activate(String aID) throws RSException {
		return doSetPhase(aID, RSLifecyclePhase.ACTIVE);
	}

	@Override
	public RSEntity deactivate(String aID) throws RSException {
		return doSetPhase(aID, RSLifecyclePhase.INACTIVE);
	}

	/**
	 * Adds the owners from the library and schema revision services to the list returned by the
	 * txform revision service, so that list must be mutable. Duplicates are kept; an owner that
	 * appears in both the txform and schema results shows up twice.
	 */
	@Override
	public List<String> getLocksOwners(String aID) throws RSException {
		List<String> owners = txformRevisionService.getLocksOwners(aID);
		owners.addAll(libraryRevisionService.getLocksOwners(aID));
		owners.addAll(schemaRevisionService.getLocksOwners(aID));
		return owners;
	}
	
	/**
	 * Setter injection for all collaborators. Each setter only assigns its field, and every one
	 * used by a called method must have been set first.
	 */
	public void setWorkspaceACLService(WorkspaceACLService aWorkspaceACLService) {
		workspaceACLService = aWorkspaceACLService;
	}

	public void setWorkspaceService(WorkspaceService aWorkspaceService) {
		workspaceService = aWorkspaceService;
	}

	public void setUserService(UserService aUserService) {
		userService = aUserService;
	}

	public void setUserACLService(UserACLService aUserACLService) {
		userACLService = aUserACLService;
	}

	public void setBinaryBundleService(BinaryBundleService aBinaryBundleService) {
		binaryBundleService = aBinaryBundleService;
	}
	
	public void setLockService(LockService aLockService) {
		lockService = aLockService;
	}
	
	public void setLockCollector(RSLockCollector aLockCollector) {
		lockCollector = aLockCollector;
	}
	
	public void setSchemaService(SchemaService aSchemaService) {
		schemaService = aSchemaService;
	}
	
	public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
		schemaRevisionService = aSchemaRevisionService;
	}
	
	public void setTxformService(TXFormService aTxformService) {
		txformService = aTxformService;
	}

	public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
		txformRevisionService = aTxformRevisionService;
	}

	public void setLibraryService(LibraryService aLibraryService) {
		libraryService = aLibraryService;
	}

	public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
		libraryRevisionService = aLibraryRevisionService;
	}
	
	public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
		productionBundleService = aProductionBundleService;
	}
	
	/**
	 * The maintenance service is typed as the concrete implementation, so wiring must supply that
	 * class.
	 */
	public void setServerMaintenanceService(ServerMaintenanceServiceImpl aServerMaintenanceService) {
		serverMaintenanceService = aServerMaintenanceService;
	}

	public void setFontService(FontService aFontService) {
		fontService = aFontService;
	}
	
	public void setServerDescriptorService(ServerDescriptorService aServerDescriptorService) {
		serverDescriptorService = aServerDescriptorService;
	}
	
	public void setWorkspaceExplorerService(WorkspaceExplorerService aWorkspaceExplorerService) {
		workspaceExplorerService = aWorkspaceExplorerService;
	}

	/**
	 * The authentication service is read only by the two online-user listings.
	 */
	public void setAuthService(AuthenticationService aAuthService) {
		authService = aAuthService;
	}
}
