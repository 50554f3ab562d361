package de.welreren.rs.workspace.service;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockServiceException;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.auth.UserLocator;
import de.welreren.rs.core.dao.EntityDAO;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.LockGroupUtil;
import de.welreren.rs.workspace.util.LockTokenUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * base service for lockable entities
 * 
 * @param <T> type of entity
 * 
 * object is locked if
 * a) lock list is not empty and 
 * b) contains at least one valid lock token
 */
public abstract class RSLockableService<T extends RSEntity> extends RSService<T> {

	/**
	 * @return entity DAO to use
	 */
	protected abstract EntityDAO<T> getEntityDAO();

	/**
	 * @return logging tag
	 */
	protected abstract String getEntityTag();
	
	/**
	 * validate before create
	 * 
	 * @param aEntity entity to validate
	 * 
	 * @throws Exception validation failed
	 */
	abstract protected void validateBeforeCreate(T aEntity) throws Exception;
	
	/**
	 * validate before update
	 * 
	 * @param aEntity entity to validate
	 * 
	 * @throws Exception validation failed
	 */
	abstract protected void validateBeforeUpdate(T aEntity) throws Exception;
	
	/**
	 * build case, revision or workspace resource ID
	 * 
	 * @param aID entity id 
	 * 
	 * @return resource id
	 */
	abstract protected String buildResourceID(String aID);
	
	/**
	 * check if entity is lockable
	 * 
	 * @param aEntity entity to check
	 * @param aRemoteCall true for remote calls, false for local calls
	 * 
	 * @throws RSException entity is not lockable
	 */
	abstract protected void checkLockable(T aEntity, boolean aRemoteCall) throws RSException;
	
	
	protected LockService lockService;

	protected UserLocator userLocator;

	protected AbstractPlatformTransactionManager txManager;
	

	/**
	 * change lock validity period
	 * 
	 * @param aID entity ID 
	 * @param aLocks list of locks to change validity
	 * 
	 * @throws RSException validation or locking failed
	 */
	protected void doProtractLocks(String aID, final List<String> aLocks) throws RSException {
		// Unlike release, lock and relock, this takes no exclusive DAO lock and never updates the
		// entity. Only the lock service's validity periods change.
		try {
			final T loaded = getEntityDAO().selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException(getEntityTag(), aID);
			}
			
			// The required-lock check runs before any protract. An empty list, or a token not held
			// by the entity, fails before any period is extended.
			protractLocks(loaded, aLocks);
			
			// Set on the shared manager on every call, before asking whether synchronization is
			// active. If it is inactive, no callback is registered and no event is fired.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				//
				// send events AFTER transaction is successfully completed
				//
				TransactionSynchronizationManager.registerSynchronization(
						new TransactionSynchronizationAdapter() {
							
							@Override
							public void afterCompletion(int aStatus) {
								// The event fires only after a commit. A rollback leaves listeners
								// unaware of the change.
								if (aStatus == STATUS_COMMITTED) {
									log.info(getEntityTag() + " locks[" + loaded + "] protracted");
									fireLocksUpdated(loaded);
								}
							}
						});
			}			
		} catch (RSException e) {
			// RSExceptions pass through unchanged; anything else is wrapped with its message as
			// the cause.
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	/**
	 * check if locks are still valid 
	 * 
	 * @param aID entity ID 
	 * @param aLocks valid locks
	 * 
	 * @throws RSException not all locks valid
	 */
	protected void doCheckLocks(String aID, final List<String> aLocks) throws RSException {
		try {
			T loaded = getEntityDAO().selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException(getEntityTag(), aID);
			}
			
			// Each token must be on the entity and must still be known to the lock service. A
			// token removed from the lock service but still listed on the entity fails here.
			checkRequiredLocks(loaded, aLocks);
			for (String next : aLocks) {
				if (lockService.getByID(next) == null) {
					throw new RSUnknownEntityException("lock", next);
				}
			}
		} catch (RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	/**
	 * release locks
	 * 
	 * @param aID entity ID 
	 * @param aLocks valid locks to release
	 * 
	 * @return releases object
	 * 
	 * @throws RSException could not release locks
	 */
	protected T doReleaseLocks(String aID, final List<String> aLocks) throws RSException {
		try {
			// Taken before loading, so the read, the trim and the update all happen under it.
			getEntityDAO().getExclusiveLock();

			final T loaded = getEntityDAO().selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException(getEntityTag(), aID);
			}
			
			// Trim first, so stale tokens are dropped and saved even when none of aLocks matches.
			// Tokens in aLocks that the entity does not hold are ignored without an error.
			boolean trimmedLocks = trimLocks(loaded);
			boolean releasedLocks = releaseValidLocks(loaded, aLocks);
			
			if (trimmedLocks || releasedLocks) {				
				loaded.touch(false);
				validateBeforeUpdate(loaded);
				getEntityDAO().update(loaded);

				txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					//
					// send events AFTER transaction is successfully completed
					//
					TransactionSynchronizationManager.registerSynchronization(
							new TransactionSynchronizationAdapter() {
								
								@Override
								public void afterCompletion(int aStatus) {
									if (aStatus == STATUS_COMMITTED) {
										log.info(getEntityTag() + " locks[" + loaded + "] released");
										fireLocksUpdated(loaded);
									}
								}
							});
				}
				
			}

			// The entity is returned even when nothing changed and nothing was stored.
			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * @param aID entity ID 
	 * 
	 * @return lock owners
	 * 
	 * @throws RSException could not get lock information
	 */
	protected List<String> doGetLocksOwners(final String aID) throws RSException {
		try {
			// One entry per token, in the lock service's order. An authentication-group token
			// yields the user's e-mail, any other token yields its group name. A resource with no
			// tokens gives an empty list.
			List<String> result = new ArrayList<String>();
			
			String resource = buildResourceID(aID);
			List<RSLockToken> tokens = lockService.getByResource(resource);
			for (RSLockToken next : tokens) {
				if (LockTokenUtil.isAuthenticationGroupToken(next)) {
					result.add(
							userLocator.getEmailByToken(
									LockTokenUtil.getAuthentication(next)));
				} else {
					result.add(next.getGroup());
				}
			}
			
			return result;
		} catch (RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}
	
	/**
	 * lock <code>aID</code>
	 * 
	 * @param aID entity ID 
	 * @param aRemoteCall true for remote calls, false for local calls
	 *  
	 * @return locked object
	 * 
	 * @throws RSException could not lock object
	 */
	protected T doLock(String aID, boolean aRemoteCall) throws RSException {
		try {
			getEntityDAO().getExclusiveLock();

			final T loaded = getEntityDAO().selectByID(aID);
			if (loaded == null) {
				throw new RSUnknownEntityException(getEntityTag(), aID);
			}			
			// Checked before touch and trim, so a rejected entity is left unmodified.
			checkLockable(loaded, aRemoteCall);
			loaded.touch(false);

			// Stale tokens are removed before the new one is added, so they are not stored
			// alongside it.
			trimLocks(loaded);

			List<String> acquiredLocks = acquireLocks(loaded);
			
			validateBeforeUpdate(loaded);				
			
			getEntityDAO().update(loaded);
			
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				//
				// send events AFTER transaction is successfully completed
				//
				TransactionSynchronizationManager.registerSynchronization(
						new TransactionSynchronizationAdapter() {
							
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info(getEntityTag() + "[" + loaded + "] locked");
									fireLocksUpdated(loaded);
								}
							}
						});
			}

			// This happens after the update, so the stored record keeps every valid token, but the
			// returned object holds only the new one. The commit callback also sees this reduced
			// list, because it holds the same object.
			loaded.setLocks(acquiredLocks);

			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * relock
	 * 
	 * @param aEntity entity to lock 
	 * @param aRemoteCall true for remote calls, false for local calls
	 *  
	 * @return relocked object
	 * 
	 * @throws RSException could not lock object
	 */
	protected T doRelock(T aEntity, boolean aRemoteCall) throws RSException {
		try {
			getEntityDAO().getExclusiveLock();

			final T loaded = getEntityDAO().selectByID(aEntity.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException(getEntityTag(), aEntity.getID());
			}
			checkLockable(loaded, aRemoteCall);

			// Compared against the caller's copy before touch or trim modifies the loaded entity.
			checkConcurrentModification(loaded, aEntity);
			
			loaded.touch(false);

			trimLocks(loaded);

			List<String> acquiredLocks = acquireLocks(loaded);

			validateBeforeUpdate(loaded);				
			
			getEntityDAO().update(loaded);

			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				//
				// send events AFTER transaction is successfully completed
				//
				TransactionSynchronizationManager.registerSynchronization(
						new TransactionSynchronizationAdapter() {
							
							@Override
							public void afterCompletion(int aStatus) {
								if (aStatus == STATUS_COMMITTED) {
									log.info(getEntityTag() + "[" + loaded + "] relocked");
									fireLocksUpdated(loaded);
								}
							}
						});
			}

			loaded.setLocks(acquiredLocks);

			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (final Throwable t) {
			throw new RSException(t.getMessage(), t);
		}
	}

	/**
	 * @param aLoaded loaded object
	 * @param aEntity changed object
	 * 
	 * @throws RSException exception to report
	 */
	protected void checkConcurrentModification(T aLoaded, T aEntity) throws RSException {
		
		// Any edition difference, higher or lower, is rejected.
		if (aEntity.getEdition() != aLoaded.getEdition()) {
			throw new RSException("concurrent modification exception").code("rs.concurrent-modification");
		}
	}

	/**
	 * determine lock group
	 * 
	 * @param aLocator user locator
	 * 
	 * @return lock group
	 * 
	 * @throws RSException could not determine group
	 */
	protected String getLockGroup(UserLocator aLocator) throws RSException {
		// Locks are grouped by the current user's authentication token, so each caller gets its
		// own group.
		return LockGroupUtil.createAuthenticationGroup(aLocator.getCurrentToken());
	}

	/**
	 * release all valid locks
	 * 
	 * @param aLockable object to lock
	 * 
	 * @throws Exception release failed
	 */
	protected void releaseAllLocks(T aLockable) throws Exception {
		for (String next : aLockable.getLocks()) {
			// Every listed token is released, valid or not. Afterwards the list is set to null
			// rather than emptied.
			lockService.release(next, false);
		}
		aLockable.setLocks(null);
	}
	
	/**
	 * release all valid locks
	 * 
	 * @param aLockable object to lock
	 * @param aLocks valid locks to release
	 * 
	 * @return true: locks have been changed
	 * 
	 * @throws Exception release failed
	 */
	protected boolean releaseValidLocks(T aLockable, List<String> aLocks) throws Exception {
		boolean releasedLocks = false;
		for (String next : aLocks) {
			// Only tokens the entity actually holds are released. A duplicate in aLocks is
			// released once, because the second remove finds nothing.
			if (aLockable.getLocks().remove(next)) {
				lockService.release(next, true);
				releasedLocks = true;
			}
		}
		
		return releasedLocks;
	}
	
	/**
	 * change validity period
	 * 
	 * @param aLockable object with locks
	 * @param aExpectedLocks locks to change validity 
	 * 
	 * @throws RSException protaction failed
	 */
	protected void protractLocks(T aLockable, List<String> aExpectedLocks) throws RSException {
		checkRequiredLocks(aLockable, aExpectedLocks);
		for (String next : aExpectedLocks) {
			// 600000 ms is 10 minutes, the same period used when acquiring.
			lockService.protract(next, 600000L);
		}
	}

	/**
	 * @param aLockable object with locks
	 * @param aExpectedLocks expected locks
	 * 
	 * @throws RSLockServiceException missing or invalid locks
	 */
	protected void checkRequiredLocks(T aLockable, List<String> aExpectedLocks) throws RSLockServiceException {
		String resourceID = buildResourceID(aLockable.getID());
		
		// An empty list is rejected explicitly, because containsAll on an empty list is always
		// true.
		if (aExpectedLocks.isEmpty()) {
			throw new RSLockServiceException("missing required lock for resource[{{resource}}]")
					.code("rs.lock.missing-required-lock")
					.add("resource", resourceID);
		}
		
		if (!aLockable.getLocks().containsAll(aExpectedLocks)) {
			throw new RSLockServiceException("object[{{entity}}] contains invalid locks")
					.code("rs.lock.invalid-locks")
					.add("entity", aLockable.getID());
		}
	}

	/**
	 * acquire locks
	 *
	 * @param aLockable object to lock
	 * 
	 * @return newly acquired locks
	 * 	 *  
	 * @throws Exception acquire failed
	 */
	protected List<String> acquireLocks(T aLockable) throws Exception {
		List<String> acquiredLocks = new ArrayList<String>();

		String resourceID = buildResourceID(aLockable.getID());
		// Uses the same 600000 ms (10 minute) period that protractLocks applies.
		RSLockToken token = lockService.acquire(
				getLockGroup(userLocator), 
				resourceID, 
				600000L, 
				1);
		
		acquiredLocks.add(token.getID());
		aLockable.addLock(token.getID());

		// Confirms the new token was actually recorded on the entity.
		checkRequiredLocks(aLockable, acquiredLocks);

		return acquiredLocks;
	}
	
	/**
	 * remove all non-valid locks
	 * 
	 * @param aLockable object to lock
	 * 
	 * @return true if locks changed, false otherwise
	 * 	 *  
	 * @throws Exception operation failed
	 */
	protected boolean trimLocks(T aLockable) throws Exception {
		boolean trimmedLocks = false;
		// Builds a new list instead of removing while iterating, which keeps the order of the
		// surviving tokens.
		List<String> locks = new ArrayList<String>();
		for (String next : aLockable.getLocks()) {
			if (lockService.getByID(next) == null) {
				// A token counts as invalid when the lock service no longer returns it.
				trimmedLocks = true;
			} else {
				locks.add(next);
			}
		}
		// Replaced even when nothing was trimmed. The return value tells whether anything changed.
		aLockable.setLocks(locks);	
	
		return trimmedLocks;
	}
	
	/**
	 * for Spring
	 * 
	 * @param aTxManager transaction manager
	 */
	public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	/**
	 * for Spring
	 * 
	 * @param aUserLocator user locator
	 */
	public void setUserLocator(UserLocator aUserLocator) {
		this.userLocator = aUserLocator;
	}

	/**
	 * for Spring
	 * 
	 * @param aLockService locking service
	 */
	public void setLockService(LockService aLockService) {
		this.lockService = aLockService;
	}	
}
