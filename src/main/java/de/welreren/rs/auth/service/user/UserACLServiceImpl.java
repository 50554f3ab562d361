/*
 * Manages user access-control lists, each linking one user ID to a list of role strings, and also
 * acts as the Spring Security user-details source. Create and update take the DAO's exclusive
 * lock, validate, write through UserACLDAO, add a protocol record and register an after-commit
 * callback; delete does the same without the lock or validation. Each callback logs and fires the
 * change event only once the transaction has committed. Admin and production users never get a
 * stored ACL: their roles are built in memory under the fixed IDs "admin" and "production", which
 * doUpdate refuses to update.
 */
package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSRole;
import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.user.UserACLService;
import de.welreren.rs.auth.api.user.UserUnknownException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The implementation of the user-acl-service.
 */
@Transactional(readOnly=false,propagation=Propagation.REQUIRED,isolation=Isolation.SERIALIZABLE,rollbackFor=RSException.class)
public class UserACLServiceImpl extends RSService<RSUserACL> implements UserACLService, UserDetailsService {
	/**
	 * Scope written into every protocol record this service produces.
	 */
	private static final String SCOPE = "USER-ACL";
	private SystemService systemService;
	private UserACLDAO userACLDAO;
	private UserDAO userDAO;
	private AbstractPlatformTransactionManager txManager;
	private ProtocolWriter protocolWriter;
	
	public UserACLServiceImpl() {
		super();
	}

	/*
	 * @see de.welreren.rs.core.service.RSService#validateContent()
	 */
	@Override
	public void validateContent() throws RSException {
		// Any non-RSException failure is wrapped in an RSException, so callers only ever see
		// RSException.
		try {
			ensureUserACLsForAllUsers();
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	/*
	 * If any user, not a system-user, has no rs-user-acl, then create it.
	 * A system-user with an rs-user-acl is an error.
	 * @throws Exception on any error
	 */
	private void ensureUserACLsForAllUsers() throws Exception {
		// Example: users A (ordinary, no ACL) and B (admin, no ACL) produce one new empty ACL for
		// A. An admin or production user that already has an ACL aborts the whole pass with an
		// exception.
		List<String> users = userDAO.selectAll();
		for( String next: users ) {
			// An ID listed by selectAll but not loadable is skipped.
			RSUser user = userDAO.selectByID(next);
			// only if found
			if( user != null ) {
				RSUserACL acl = getByUser(next);
				if( user.isAdmin() || user.isProduction() ) {
					if( acl != null ) {
						throw new RSException("system-user must not have user-acl");
					}
				} else {
					if( acl == null ) {
						RSUserACL userACL = new RSUserACL();
						userACL.setUser(next);
						// Goes through create, so the new ACL is locked, validated, protocolled
						// and announced like any other.
						create(userACL);
					}
				}
			}
		}
	}

	private RSProtocolRecord getProtocolRecord(final RSUserACL aUserACL, final String aAction, final String aMessage) throws RSException {
		RSProtocolRecord record = new RSProtocolRecord();
		record.setAction(aAction);
		record.setScope(SCOPE);
		// The record refers to the ACL by its ID, not by the user ID.
		record.setObject(aUserACL.getID());
		record.setMessage(aMessage);
		return record;
	}
	
	private RSProtocolRecord getProtocolRecord(final RSUserACL aUserACL, final String aAction) throws RSException {
		// Records without a message carry null.
		return getProtocolRecord(aUserACL, aAction, null);
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#create(de.welreren.rs.auth.api.RSUserACL)
	 */
	@Override
	public RSUserACL create(final RSUserACL aUserACL) throws RSException {
		try { 
			if( aUserACL == null ) throw new RSException("illegal null-user-acl").code("rs.user-acl.invalid");
			// The lock is taken before the duplicate check in validateBeforeCreate, so the check
			// and the insert both run while this transaction holds it.
			userACLDAO.getExclusiveLock();
			// create a copy to be independent
			RSUserACL userACL = new RSUserACL();
			userACL.init();
			userACL.setID(systemService.getNextID());
			userACL.setUser(aUserACL.getUser());
			userACL.setRoles(aUserACL.getRoles());
			validateBeforeCreate(userACL);
			userACLDAO.insert(userACL);
			protocolWriter.write(getProtocolRecord(userACL,"CREATE"));
			// Sets synchronization mode on the shared transaction manager so a callback can be
			// registered for the current transaction.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						// On rollback the status is not STATUS_COMMITTED, so nothing is logged and
						// no created event fires.
						if( aStatus == STATUS_COMMITTED ) {
							log.info(new StringBuilder("user-acl[").append(userACL).append("] created").toString());
							fireCreated(userACL);
						}
					}
				});
			}
			return userACL;
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getByID(java.lang.String)
	 */
	@Override
	@Transactional(readOnly=true,propagation=Propagation.REQUIRED,isolation=Isolation.SERIALIZABLE,rollbackFor=RSException.class)
	public RSUserACL getByID(final String aID) throws RSException {
		try {
			return userACLDAO.selectByID(aID);
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getByRole(java.lang.String)
	 */
	@Override
	public List<RSUserACL> getByRole(String aRole) throws RSException {
		try {
			return userACLDAO.selectByRole(aRole);
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getAllCustomRoleNames()
	 */
	@Override
	public List<String> getAllCustomRoleNames() throws RSException {
		// Custom role names are the role names of type MANAGER.
		return RSRole.allRoleNamesOfType(RSRole.RoleType.MANAGER);
	}

	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getAllBasicRoleNames()
	 */
	@Override
	public List<String> getAllBasicRoleNames() throws RSException {
		return RSRole.allRoleNamesOfType(RSRole.RoleType.BASIC);
	}

	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getByUser(java.lang.String)
	 */
	@Override
	@Transactional(readOnly=true,propagation=Propagation.REQUIRED,isolation=Isolation.SERIALIZABLE,rollbackFor=RSException.class)
	public RSUserACL getByUser(String aUser) throws RSException {
		try {
			return userACLDAO.selectByUser(aUser);
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getWithSystemUsersAndBasicRolesByUser(java.lang.String)
	 */
	@Override
	@Transactional(readOnly=true,propagation=Propagation.REQUIRED,isolation=Isolation.SERIALIZABLE,rollbackFor=RSException.class)
	public RSUserACL getWithSystemUsersAndBasicRolesByUser(String aUser) throws RSException {
		try {
			RSUser loaded = userDAO.selectByID(aUser);
			// Unknown users fail here rather than getting an empty ACL.
			if( loaded == null ) throw UserUnknownException.byID(aUser);
			RSUserACL acl;
			if( loaded.isAdmin() ) {
				acl = new RSUserACL();
				acl.setID("admin");
				acl.setUser(aUser);
				// Admins get every role, and the ACL is built in memory rather than loaded.
				acl.setRoles(RSRole.allRolesAsStringList());
			} else if( loaded.isProduction() ) {
				acl = new RSUserACL();
				acl.setID("production");
				acl.setUser(aUser);
				List<String> roles = new ArrayList<String>();
				roles.add(RSRole.ROLE_RS_PRODUCTION.toString());
				roles.add(RSRole.ROLE_RS_USER.toString());
				acl.setRoles(roles);
			} else {
				// Ordinary users get their stored roles plus derived basic roles; the stored ACL
				// is not updated here.
				acl = userACLDAO.selectByUser(aUser);
				List<String> roles = acl.getRoles();
				for( String next: roles ) {
					RSRole role = RSRole.valueOfRole(next);
					if( RSRole.RoleType.MANAGER.equals(role.getRoleType()) ) {
						// add always basic-role "RS-MANAGER" for a custom-role 
						roles.add(RSRole.ROLE_RS_MANAGER.toString());
						// Stopping right after the add leaves the loop before it iterates the list
						// it just changed, and adds ROLE_RS_MANAGER at most once even with several
						// MANAGER-type roles.
						break;
					}
				}
				roles.add(RSRole.ROLE_RS_USER.toString());
				acl.setRoles(roles);
			}
			return acl;
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	private Collection<GrantedAuthority> getAuthorities(List<String> aRoles) throws Exception {
		Collection<GrantedAuthority> list = new ArrayList<GrantedAuthority>();
		for( String next: aRoles ) {
			list.add(new GrantedAuthorityImpl(next));
		}
		// Callers get a read-only view of the authorities.
		return Collections.unmodifiableCollection(list);
	}
	
	/*
	 * @see org.springframework.security.core.userdetails.UserDetailsService#loadUserByUsername(java.lang.String)
	 */
	@Override
	@Transactional(readOnly=true,propagation=Propagation.REQUIRED,isolation=Isolation.SERIALIZABLE,rollbackFor=RSException.class)
	public UserDetails loadUserByUsername(String aUsername) throws UsernameNotFoundException, DataAccessException {
		try {
			// The login name is matched against the user's email, not the user ID.
			RSUser loaded = userDAO.selectByEmail(aUsername);
			if ( loaded == null ) {
				throw new UsernameNotFoundException("unknown rs-user:" + aUsername);
			} 
			RSUserStatus userStatus = loaded.getStatus();
			// Called on this object directly, so any exception here, including RSException, ends
			// up in the catch-all below.
			RSUserACL acl = getWithSystemUsersAndBasicRolesByUser(loaded.getID());
			Collection<GrantedAuthority> g = getAuthorities(acl != null ? acl.getRoles() : new ArrayList<String>());
			// Spring's User arguments after the password are enabled, accountNonExpired,
			// credentialsNonExpired and accountNonLocked. Example: status BLOCKED gives
			// enabled=false and accountNonLocked=false; only ACTIVE gives enabled=true.
			return new User( loaded.getEmail(), 
							 loaded.getPassword(),
							 RSUserStatus.ACTIVE.equals(userStatus),
							 true,
							 true,
							 !RSUserStatus.BLOCKED.equals(userStatus),
							 g );
		} catch(UsernameNotFoundException e) {
			throw e;
		} catch(Throwable t) {
			// Every other failure leaves as
			// DataAccessResourceFailureException.
			throw new DataAccessResourceFailureException("can not load rs-user from user-service",t);
		}
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#getWithSystemUsersAndBasicRoleNamesByUser(java.lang.String)
	 */
	@Override
	public RSUserACL getWithSystemUsersAndBasicRoleNamesByUser(String aUser) throws RSException {
		try {
			return rolesToNames(getWithSystemUsersAndBasicRolesByUser(aUser));
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#updateWithRoleNames(de.welreren.rs.auth.api.RSUserACL)
	 */
	@Override
	public RSUserACL updateWithRoleNames(RSUserACL aUserACL) throws RSException {
		try {
			// Names are turned into roles before update and back into names afterwards;
			// rolesFromNames changes the argument object itself.
			return rolesToNames(update(rolesFromNames(aUserACL)));
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	private static RSUserACL rolesFromNames(RSUserACL aUserACL) throws Exception {
		aUserACL.setRoles(RSRole.fromRoleNamesToRoles(aUserACL.getRoles()));
		return aUserACL;
	}
	
	private static RSUserACL rolesToNames(RSUserACL aUserACL) throws Exception {
		aUserACL.setRoles(RSRole.fromRolesToRoleNames(aUserACL.getRoles()));
		return aUserACL;
	}
	
	private RSUserACL doUpdate(RSUserACL aUserACL) throws Exception {
		// These IDs belong only to the in-memory ACLs of admin and production users, which have no
		// stored row.
		if( "admin".equals(aUserACL.getID()) || "production".equals(aUserACL.getID()) ) {
			throw new RSException("system-users have only fixed rights -> not updatable").code("rs.user-acl.invalid-update.system-user");
		}
		// Updates the stored entity, not the argument, so only the roles change and all other
		// stored fields are kept.
		RSUserACL userACL = userACLDAO.selectByID(aUserACL.getID());
		if( userACL == null ) throw new RSUnknownEntityException("user-acl",aUserACL.getID());
		// Touched before validation, so a failed validation throws before the DAO update is
		// reached.
		userACL.touch();
		userACL.setRoles(aUserACL.getRoles());
		validateBeforeUpdate(userACL);
		userACLDAO.update(userACL);
		return userACL;
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#update(de.welreren.rs.auth.api.RSUserACL)
	 */
	@Override
	public RSUserACL update(RSUserACL aUserACL) throws RSException {
		try {
			if( aUserACL == null ) throw new RSException("illegal null-user-acl").code("rs.user-acl.invalid");
			// Lock is held before doUpdate reads the stored ACL.
			userACLDAO.getExclusiveLock();
			RSUserACL userACL = doUpdate(aUserACL);
			protocolWriter.write(getProtocolRecord(userACL,"UPDATE"));
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if( TransactionSynchronizationManager.isSynchronizationActive() ) {
				TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
					@Override
					public void afterCompletion(int aStatus) {
						if( aStatus == STATUS_COMMITTED ) {
							log.info(new StringBuilder("user-acl[").append(userACL).append("] updated").toString());
							fireUpdated(userACL);
						}
					}
				});
			}
			return userACL;
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}
	
	/*
	 * @see de.welreren.rs.auth.api.user.UserACLService#delete(java.lang.String)
	 */
	@Override
	public void delete(final String aID) throws RSException {
		try {
			final RSUserACL userACL = userACLDAO.selectByID(aID);
			// An unknown ID is a silent no-op: no error, protocol record or event.
			if( userACL != null ) {
				userACLDAO.delete(aID);
				protocolWriter.write(getProtocolRecord(userACL,"DELETE"));
				txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
				if( TransactionSynchronizationManager.isSynchronizationActive() ) {
					TransactionSynchronizationManager.registerSynchronization( new TransactionSynchronizationAdapter() {
						@Override
						public void afterCompletion(int aStatus) {
							if( aStatus == STATUS_COMMITTED ) {
								log.info(new StringBuilder("user-acl[").append(userACL).append("] deleted").toString());
								fireDeleted(userACL);
							}
						}
					});
				}
			}
		} catch(RSException e) {
			throw e;
		} catch(Throwable t) {
			throw new RSException(t.getMessage(),t);
		}
	}

	private void validateBeforeCreate(RSUserACL aUserACL) throws Exception {
		// validate runs first and throws for an unknown user, so user below is never null.
		validate(aUserACL);
		// check, that the user is not a system-user
		RSUser user = userDAO.selectByID(aUserACL.getUser());
		if( user.isAdmin() || user.isProduction() ) {
			RSException e = new RSException("can not create acl for system user");
			e.code("rs.user-acl.invalid-create.system-user");
			throw e;
		}
		// check, if one user has a additional acl
		RSUserACL only = userACLDAO.selectByUser(aUserACL.getUser());
		// At most one ACL per user is allowed.
		if( only != null ) {
			RSException e = new RSException("double user-acl for user[{{user}}]");
			e.code("rs.user-acl.double-user").add("user", aUserACL.getUser());
			throw e;
		}
	}
	
	private void validateBeforeUpdate(RSUserACL aUserACL) throws Exception {
		validate(aUserACL);
	}
	
	private void validate(RSUserACL aUserACL) throws Exception {
		// check, if user exists
		RSUser user = userDAO.selectByID(aUserACL.getUser());
		if( user == null ) throw new RSUnknownEntityException("user",aUserACL.getUser());
		// Called only for its effect: any exception it throws for the roles aborts the create or
		// update.
		RSRole.valuesOfRoles(aUserACL.getRoles(), RSRole.RoleType.MANAGER);
	}

	public void setUserACLDAO(UserACLDAO aUserACLDAO) {
		userACLDAO = aUserACLDAO;
	}

	public void setUserDAO(UserDAO aUserDAO) {
		userDAO = aUserDAO;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
		protocolWriter = aProtocolWriter;
	}
}
