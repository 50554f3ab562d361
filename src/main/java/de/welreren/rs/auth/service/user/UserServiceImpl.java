/*
 * Manages user records: creation, lookup, update, deletion and password changes. The public write
 * methods store through UserDAO, write a protocol record with scope USER, and register a callback
 * that logs and fires the created, updated or deleted event only after the transaction commits.
 * The class-level annotation runs every method in a serializable transaction that rolls back on
 * RSException; the lookups override this as read-only. At start, the admin and production users
 * are created in their own transactions if they are missing. Password hashing and strength rules
 * are delegated to the UserPasswordService.
 */
package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;
import de.welreren.rs.auth.api.user.UserACLService;
import de.welreren.rs.auth.api.user.UserInvalidException;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.auth.api.user.UserUnknownException;
import de.welreren.rs.auth.api.user.UserValidationException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.auth.ACLHandler;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolWriter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * implementation {@link UserService}
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class UserServiceImpl extends RSService<RSUser> implements UserService {

	/** scope used for protocol */
	private static final String SCOPE = "USER";

	/** max. length of email, firstname, lastname */
	private static final int USER_MAX_LENGTH = 100;

	/** matching email pattern a@b.c (case insensitive) */
	public static final Pattern EMAIL_PATTERN = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);

	/* ============================================================ */

	/** service to generate IDs */
	private SystemService systemService;

	/** user data access */
	private UserDAO userDAO;

	/** transaction manager to handle manual transaction synchronization */
	private AbstractPlatformTransactionManager txManager;

	/** service to manage passwords */
	private UserPasswordService userPasswordService;

	/** set to <CODE>true</CODE> to enforce email validation */
	private boolean emailValidation;

	/** protocol writer */
	private ProtocolWriter protocolWriter;

	/** service do manage user ACL's */
	private UserACLService userACLService;

	/** handler to process ACL's */
	private ACLHandler aclHandler;

	/** Service to manage authentication tokens */
	private RSAuthenticationTokenService authenticationTokenService;

	/** initial passwords of the system users admin and production */
	private String adminPassword;

	/**
	 * Like adminPassword, this is read only by start and is hashed without a strength check; it
	 * takes effect only when no user with email production exists yet.
	 */
	private String productionPassword;

	/* ============================================================ */

	@Override
	public void start() throws Exception {
		// Each call runs and commits in its own transaction, so admin stays created even if
		// creating production fails. An existing user keeps its stored password, so changing the
		// configured value does not update it.
		createSystemUser("admin", adminPassword);
		createSystemUser("production", productionPassword);
		super.start();
	}

	private RSProtocolRecord getProtocolRecord(RSUser aUser, String aAction) throws RSException {
		return getProtocolRecord(aUser, aAction, null);
	}

	/**
	 * Builds the audit entry for one user action, with the user's ID as the object; the message is
	 * null for plain CREATE, UPDATE and DELETE records.
	 */
	private RSProtocolRecord getProtocolRecord(RSUser aUser, String aAction, String aMessage)
			throws RSException {
		RSProtocolRecord record = new RSProtocolRecord();
		record.setAction(aAction);
		record.setScope(SCOPE);
		record.setObject(aUser.getID());
		record.setMessage(aMessage);
		return record;
	}

	/**
	 * create system users
	 * 
	 * @param aEmail
	 * @param aPassword
	 * @return system user if created, else null
	 * @throws Exception
	 */
	protected RSUser createSystemUser(String aEmail, String aPassword) throws Exception {
		// REQUIRES_NEW suspends any surrounding transaction, so the insert below commits
		// independently of the caller; the other settings mirror the class-level serializable,
		// writable ones.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(Isolation.SERIALIZABLE.value());
		def.setReadOnly(false);
		TransactionStatus status = txManager.getTransaction(def);
		try {
			// The lock is taken before the email lookup, so the existence check and the insert
			// happen under it within the new transaction.
			userDAO.getExclusiveLock();
			if (userDAO.selectByEmail(aEmail) == null) {
				final RSUser user = new RSUser();
				user.init();
				user.setID(systemService.getNextID());
				// The email doubles as first and last name, so the admin user is named admin
				// admin. Unlike create, no strength check or validate runs here, and the status is
				// ACTIVE instead of NEW.
				user.setFirstName(aEmail);
				user.setLastName(aEmail);
				user.setEmail(aEmail);
				user.setPassword(userPasswordService.hashPassword(aPassword));
				user.setStatus(RSUserStatus.ACTIVE);

				userDAO.insert(user);

				// Switching the manager to synchronize on actual transactions lets the callback
				// register. It fires fireCreated only for STATUS_COMMITTED, so a rolled-back
				// insert announces nothing; if synchronization is still inactive, the user is
				// created without log or event.
				txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager
							.registerSynchronization(new TransactionSynchronizationAdapter() {
								@Override
								public void afterCompletion(int aStatus) {
									if (aStatus == STATUS_COMMITTED) {
										log.info("system user created: " + user);
										fireCreated(user);
									}
								}
							});
				}

				// Committing runs afterCompletion, so the event fires before this method returns
				// the user.
				txManager.commit(status);

				return user;
			}
			// When the user already exists, the transaction is still committed to end it, and null
			// tells the caller that nothing was created.
			txManager.commit(status);
			return null;
		} catch (RSException e) {
			txManager.rollback(status);
			throw e;
		} catch (Throwable t) {
			txManager.rollback(status);
			throw new RSException(t.getMessage(),
					t);
		}
	}

	/* ============================================================ */

	@Override
	public RSUser create(RSUser aUser) throws RSException {
		// Only names, email, password and backend are read from the argument, which is never
		// modified; the ID, the status and the values set by init come from here.
		try {
			if (aUser == null) {
				throw new RSException("illegal null-user").code("rs.user.invalid");
			}

			// The lock is held before validateBeforeCreate looks up the email, so the duplicate
			// check and the insert follow each other under it.
			userDAO.getExclusiveLock();

			final RSUser user = new RSUser();
			user.init();
			user.setID(systemService.getNextID());
			user.setFirstName(aUser.getFirstName());
			user.setLastName(aUser.getLastName());
			user.setEmail(aUser.getEmail());

			String plainPassword = aUser.getPassword();
			// A null or empty password is replaced by a generated one, which is still
			// strength-checked. With UserPasswordServiceImpl, a minimum of n yields at least
			// 2(n+2) digits (20 for n=8), so it passes. The plain text exists only in this local;
			// the stored and returned user carries the hash.
			if (plainPassword == null || plainPassword.length() == 0) {
				plainPassword = userPasswordService.createInitialPassword();
			}
			userPasswordService.checkPasswordStrength(plainPassword);
			user.setPassword(userPasswordService.hashPassword(plainPassword));

			user.setStatus(RSUserStatus.NEW);
			user.setBackend(aUser.getBackend());

			// Runs after hashing but checks only email, names, status, backend and whitespace; a
			// failure throws before the insert, so nothing is written.
			validateBeforeCreate(user);

			userDAO.insert(user);

			// create and store user acl
			final RSUserACL userACL = new RSUserACL();
			userACL.setUser(user.getID());
			userACLService.create(userACL);

			protocolWriter.write(getProtocolRecord(user, "CREATE"));

			// The callback logs and calls fireCreated only once the surrounding transaction has
			// committed; without active synchronization neither happens. Every write method below
			// repeats this pattern.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager
						.registerSynchronization(new TransactionSynchronizationAdapter() {
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info("user[" + user + "] created");
									fireCreated(user);
								}
							}
						});
			}

			// The user is returned before the commit, so listeners hear of it only after the
			// transaction proxy commits.
			return user;
		} catch (RSException e) {
			// Wrapping every other throwable as RSException keeps the class annotation's
			// rollbackFor rule in force for all failures.
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSUser getByID(String aID) throws RSException {
		try {
			// The DAO result passes through unchanged; getByQuery allows for a null result here.
			return userDAO.selectByID(aID);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public RSUser getByEmail(String aEmail) throws RSException {
		try {
			return userDAO.selectByEmail(aEmail);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	public List<RSUser> getByQuery(RSUserQuery aQuery) throws RSException {
		try {
			List<RSUser> users = new ArrayList<RSUser>();
			// The query yields IDs only. Each user is then loaded one by one and IDs without a
			// user are skipped, so the list can be shorter than the ID list but keeps its order.
			final List<String> userIDs = userDAO.selectByQuery(aQuery);
			for (String next: userIDs) {
				final RSUser user=getByID(next);
				if (user!=null) users.add(user);
			}
			return users;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	public RSUser update(RSUser aUser) throws RSException {
		try {
			if (aUser == null) {
				throw new RSException("illegal null-user").code("rs.user.invalid");
			}

			userDAO.getExclusiveLock();

			// The stored user is loaded and changed, not the argument. Email and password stay as
			// stored, because update copies only names, status and backend.
			final RSUser user = userDAO.selectByID(aUser.getID());
			if (user == null) {
				throw UserUnknownException.byID(aUser.getID());
			}

			user.touch();
			user.setFirstName(aUser.getFirstName());
			user.setLastName(aUser.getLastName());
			user.setStatus(aUser.getStatus());
			user.setBackend(aUser.getBackend());

			// Validation sees the merged user, so a system user given a status other than ACTIVE
			// is refused here, before any tokens are destroyed.
			validateBeforeUpdate(user);

			// destroy all user tokens, if user status is not active
			if (!RSUserStatus.ACTIVE.equals(user.getStatus())) {
				// Any status other than ACTIVE, e.g. NEW, destroys the user's tokens, looked up by
				// email. This repeats on every such update, even if the user was already inactive.
				this.authenticationTokenService.destroyUserTokens(user.getEmail());
			}

			userDAO.update(user);

			protocolWriter.write(getProtocolRecord(user, "UPDATE"));

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager
						.registerSynchronization(new TransactionSynchronizationAdapter() {
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info("user[" + user + "] updated");
									fireUpdated(user);
								}
							}
						});
			}

			return user;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	public void delete(String aID) throws RSException {
		try {
			// An unknown ID is a silent no-op. A user must first be set to a non-ACTIVE status
			// through update, and system users are refused; after that the steps run in order:
			// tokens, ACL, ACL shares, user row, protocol.
			final RSUser user = userDAO.selectByID(aID);
			if (user != null) {
				if (user.getStatus().equals(RSUserStatus.ACTIVE)) {
					RSException e = new RSException("can not delete active user[{{id}}]");
					e.code("rs.user.invalid-delete.user-active").add("id", user.getID());
					throw e;
				}
				if (user.isAdmin() || user.isProduction()) {
					RSException e = new RSException("can not delete system user");
					e.code("rs.user.invalid-delete.system-user");
					throw e;
				}

				this.authenticationTokenService.destroyUserTokens(user.getEmail());

				// delete user acl
				final RSUserACL userACL = userACLService.getByUser(aID);
				// A user without an ACL is tolerated.
				if (userACL != null) userACLService.delete(userACL.getID());

				// delete user acl share
				aclHandler.deleteACL(aID);

				// delete user
				userDAO.delete(aID);

				protocolWriter.write(getProtocolRecord(user, "DELETE"));

				txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager
							.registerSynchronization(new TransactionSynchronizationAdapter() {
								@Override
								public void afterCompletion(int aStatus) {
									if (aStatus == STATUS_COMMITTED) {
										log.info("user[" + user + "] deleted");
										// The listener receives the user as it was loaded before
										// deletion.
										fireDeleted(user);
									}
								}
							});
				}
			}
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	public RSUser changePassword(String aID, String aOldPassword, String aNewPassword)
			throws RSException {
		try {
			final RSUser user = userDAO.selectByID(aID);
			if (user == null) {
				throw UserUnknownException.byID(aID);
			}

			user.touch();

			// Since only the hash is stored, the old password is checked by hashing it the same
			// way and comparing the result with the stored hash.
			if (!userPasswordService.hashPassword(aOldPassword).equals(user.getPassword())) {
				RSException e = new RSException("wrong password");
				e.code("rs.user.invalid-password-change.wrong-password");
				throw e;
			}

			// Reusing the current password is refused with its own code, which is checked only
			// after the old password has proven correct.
			if ((aOldPassword == null && aNewPassword == null) || aOldPassword.equals(aNewPassword)) {
				RSException e = new RSException("new password equals old password");
				e.code("rs.user.invalid-password-change.equal-password");
				throw e;
			}

			// Strength is checked only after the old password is verified, so a wrong old password
			// is reported first.
			userPasswordService.checkPasswordStrength(aNewPassword);

			user.setPassword(userPasswordService.hashPassword(aNewPassword));

			// validate ignores the password, so this only re-checks the other fields as stored.
			validateBeforeUpdate(user);

			userDAO.update(user);

			protocolWriter.write(getProtocolRecord(user, "UPDATE", "password change"));

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager
						.registerSynchronization(new TransactionSynchronizationAdapter() {
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info("user[" + user + "] updated");
									fireUpdated(user);
								}
							}
						});
			}

			return user;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	@Override
	public RSUser resetPassword(String aID, String newPassword) throws RSException {
		try {
			final RSUser user = userDAO.selectByID(aID);
			if (user == null) {
				throw UserUnknownException.byID(aID);
			}

			user.touch();

			// A reset needs no old password: only strength is checked, reusing the current
			// password is allowed, and tokens are left alone.
			userPasswordService.checkPasswordStrength(newPassword);

			user.setPassword(userPasswordService.hashPassword(newPassword));

			validateBeforeUpdate(user);

			userDAO.update(user);

			protocolWriter.write(getProtocolRecord(user, "UPDATE", "password reset"));

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager
						.registerSynchronization(new TransactionSynchronizationAdapter() {
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info("user[" + user + "] updated");
									fireUpdated(user);
								}
							}
						});
			}

			return user;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(),
					t);
		}
	}

	/**
	 * validate user before create
	 * 
	 * @param aUser
	 * @throws Exception
	 */
	private void validateBeforeCreate(RSUser aUser) throws Exception {
		// Field checks run first; the duplicate-email lookup happens only when they all pass.
		validate(aUser);
		if (userDAO.selectByEmail(aUser.getEmail()) != null) {
			RSException e = new RSException("double email[{{email}}]");
			e.code("rs.user.double-email").add("email", aUser.getEmail());
			throw e;
		}
	}

	/**
	 * validate user before update
	 * 
	 * @param aUser
	 * @throws Exception
	 */
	private void validateBeforeUpdate(RSUser aUser) throws Exception {
		// Update needs no duplicate-email check, because neither update nor the password methods
		// change the email.
		validate(aUser);
	}

	/**
	 * validate user
	 * 
	 * @param aUser
	 * @throws Exception
	 */
	private void validate(RSUser aUser) throws Exception {
		// Problems are collected rather than thrown one by one, so a single
		// UserValidationException carrying the user's ID reports all of them; the HashSet keeps no
		// order.
		Set<RSException> errors = new HashSet<RSException>();

		if (aUser.getEmail() == null) {
			errors.add(new UserInvalidException("user email invalid", "illegal null-email"));
		}
		if (emailValidation
				&& aUser.getEmail() != null
				&& !EMAIL_PATTERN.matcher(aUser.getEmail()).matches()) {
			errors.add(UserInvalidException.byEmail(aUser.getEmail(), "format not valid"));
		}
		// With the limit of 100, a 100-character value passes and a 101-character one fails; the
		// same limit applies to both names, which may be null.
		if (aUser.getEmail() != null && aUser.getEmail().length() > USER_MAX_LENGTH) {
			errors.add(UserInvalidException.byEmail(aUser.getEmail(), "too long, max. is["
					+ USER_MAX_LENGTH + "]"));
		}
		if (aUser.getFirstName() != null && aUser.getFirstName().length() > USER_MAX_LENGTH) {
			errors.add(UserInvalidException.byFirstName(aUser.getFirstName(), "too long, max. is["
					+ USER_MAX_LENGTH + "]"));
		}
		if (aUser.getLastName() != null && aUser.getLastName().length() > USER_MAX_LENGTH) {
			errors.add(UserInvalidException.byLastName(aUser.getLastName(), "too long, max. is["
					+ USER_MAX_LENGTH + "]"));
		}
		if (aUser.getStatus() == null) {
			errors.add(new UserInvalidException("invalid status", "illegal null-status"));
		}

		// System users must keep status ACTIVE. Delete refuses both ACTIVE users and system users,
		// so system users can be neither deactivated nor removed.
		if ((aUser.isAdmin() || aUser.isProduction())
							&& !RSUserStatus.ACTIVE.equals(aUser.getStatus())) {
			errors.add(UserInvalidException.byAdminStatus(String.valueOf(aUser.getStatus()),
					"system user must have status ACTIVE"));
		}

		// Whitespace is checked in all four text fields, and any errors go into the same set.
		ValidationUtil.validateNoWhitespaceCharacters(aUser.getEmail(), errors);
		ValidationUtil.validateNoWhitespaceCharacters(aUser.getFirstName(), errors);
		ValidationUtil.validateNoWhitespaceCharacters(aUser.getLastName(), errors);
		ValidationUtil.validateNoWhitespaceCharacters(aUser.getBackend(), errors);

		if (!errors.isEmpty()) {
			throw new UserValidationException(aUser.getID(), errors);
		}
	}

	/* ============================================================ */

	public void setUserDAO(UserDAO aUserDAO) {
		userDAO = aUserDAO;
	}

	public void setSystemService(SystemService aSystemService) {
		systemService = aSystemService;
	}

	/**
	 * This manager opens createSystemUser's transactions, and each public write switches its
	 * synchronization mode.
	 */
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setUserPasswordService(UserPasswordService aUserPasswordService) {
		userPasswordService = aUserPasswordService;
	}

	/**
	 * The flag defaults to false, which leaves the email format unchecked.
	 */
	public void setEmailValidation(boolean aEmailValidation) {
		emailValidation = aEmailValidation;
	}

	public void setProtocolWriter(ProtocolWriter aProtocolWriter) {
		protocolWriter = aProtocolWriter;
	}

	public void setAclHandler(ACLHandler aAclHandler) {
		aclHandler = aAclHandler;
	}

	public void setUserACLService(UserACLService aUserACLService) {
		userACLService = aUserACLService;
	}

	public void setAuthenticationTokenService(RSAuthenticationTokenService aAuthenticationTokenService) {
		authenticationTokenService = aAuthenticationTokenService;
	}

	public void setAdminPassword(String aAdminPassword) {
		adminPassword = aAdminPassword;
	}

	public void setProductionPassword(String aProductionPassword) {
		productionPassword = aProductionPassword;
	}

}
