/*
 * Transactional service that creates, updates, reads, queries and deletes binary bundles through
 * BinaryBundleDAO. Create, update and delete first take the DAO's exclusive lock, then copy the
 * caller's fields onto a new or loaded entity, validate it and persist or remove it. They register
 * a transaction synchronization so the created, updated or deleted event is logged and fired only
 * after a commit. The read methods fetch IDs from the DAO and load each one through getByID. The
 * public operations wrap any non-RSException throwable in an RSException, and the three setters
 * must be called before any operation runs.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.bin.api.bin.BinaryBundleVersionComparator;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.core.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Write methods run read-write at SERIALIZABLE isolation and roll back when an RSException
 * escapes; the read methods below repeat these settings with readOnly = true.
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
public class BinaryBundleServiceImpl extends RSService<RSBinaryBundle> implements BinaryBundleService {
	/**
	 * Upper bound, in characters, for name, version and platform in validate: a length of 100
	 * passes and 101 is rejected.
	 */
	private static final int MAX_LENGTH = 100;
	private BinaryBundleDAO binaryBundleDAO;
	private SystemService systemService;
	private AbstractPlatformTransactionManager txManager;

	/**
	 * Builds a fresh entity instead of storing the argument, so the caller's ID and any other
	 * field not copied below are ignored.
	 */
	@Override
	public RSBinaryBundle create(final RSBinaryBundle aBinaryBundle) throws RSException {
		try {
			if (aBinaryBundle == null) {
				throw new RSException("illegal null-binary-bundle").code("rs.binary-bundle.invalid");
			}

			// The lock is taken before the duplicate lookup in validateBeforeCreate and before the
			// insert, so both run only after the lock is obtained.
			binaryBundleDAO.getExclusiveLock();

			final RSBinaryBundle binaryBundle = new RSBinaryBundle();
			binaryBundle.init();
			// The ID always comes from systemService.getNextID, never from the argument.
			binaryBundle.setID(systemService.getNextID());
			binaryBundle.setName(aBinaryBundle.getName());
			binaryBundle.setVersion(aBinaryBundle.getVersion());
			binaryBundle.setPlatform(aBinaryBundle.getPlatform());
			binaryBundle.setDescription(aBinaryBundle.getDescription());
			binaryBundle.setDataLocator(aBinaryBundle.getDataLocator());
			binaryBundle.setCmd(aBinaryBundle.getCmd());
			binaryBundle.setArgs(aBinaryBundle.getArgs());
			binaryBundle.setProperties(aBinaryBundle.getProperties());

			// Validation runs on the copy after the ID is set and before the insert, so a rejected
			// bundle is never inserted.
			validateBeforeCreate(binaryBundle);

			binaryBundleDAO.insert(binaryBundle);
			// Switches the shared transaction manager to synchronize only on actual transactions;
			// the setting stays on the manager for every later transaction as well.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			// Without active synchronization no listener is registered, so neither the log line
			// nor the created event happens.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

					@Override
					public void afterCompletion(final int aStatus) {
						// afterCompletion also runs after a rollback or with an unknown status;
						// only a commit fires the event, so listeners never see a bundle that was
						// rolled back.
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info("binary-bundle[" + binaryBundle + "] created");
							fireCreated(binaryBundle);
						}
					}
				});
			}

			// The bundle is returned before the commit; the created event follows only once the
			// surrounding transaction commits.
			return binaryBundle;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			// Any other throwable, including Errors, is wrapped with its message and cause, so
			// callers only ever see RSException and the class-level rollback rule applies.
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	/**
	 * Returns true if any of name, version or platform differs; for example old ("tool", "1.0",
	 * "linux") against new ("tool", "1.1", "linux") gives true. A null field on the old bundle
	 * throws NullPointerException, which update wraps.
	 */
	private boolean isNameVersionPlatformChanged(final RSBinaryBundle aOld, final RSBinaryBundle aNew) {
		if (aOld.getName().equals(aNew.getName()) && aOld.getVersion().equals(aNew.getVersion()) && aOld.getPlatform().equals(aNew.getPlatform())) {
			return false;
		}
		return true;
	}

	@Override
	public RSBinaryBundle update(final RSBinaryBundle aBinaryBundle) throws RSException {
		try {
			if (aBinaryBundle == null) {
				throw new RSException("illegal null-binary-bundle").code("rs.binary-bundle.invalid");
			}

			binaryBundleDAO.getExclusiveLock();

			// The DAO returns null for an unknown ID, which becomes an RSUnknownEntityException
			// here.
			final RSBinaryBundle loaded = binaryBundleDAO.selectByID(aBinaryBundle.getID());
			if (loaded == null) {
				throw new RSUnknownEntityException("binary-bundle", aBinaryBundle.getID());
			}

			// The duplicate lookup runs only when the key changes; otherwise it would find the
			// bundle itself and reject every update that keeps its key.
			if (isNameVersionPlatformChanged(loaded, aBinaryBundle)) {
				if (binaryBundleDAO.selectByNameVersionPlatform(aBinaryBundle.getName(), aBinaryBundle.getVersion(), aBinaryBundle.getPlatform()) != null) {
					final RSException e = new RSException("binary-bundle with name[{{name}}] version[{{version}}] platform[{{platform}}] already exists");
					e.setCode("rs.binary-bundle.double");
					e.add("name", aBinaryBundle.getName()).add("version", aBinaryBundle.getVersion()).add("platform", aBinaryBundle.getPlatform());
					throw e;
				}
			}

			loaded.touch();

			// Every editable field is overwritten, including with nulls from the argument; only
			// the ID and what init or touch set are kept from the stored bundle.
			loaded.setName(aBinaryBundle.getName());
			loaded.setVersion(aBinaryBundle.getVersion());
			loaded.setPlatform(aBinaryBundle.getPlatform());
			loaded.setDescription(aBinaryBundle.getDescription());
			loaded.setDataLocator(aBinaryBundle.getDataLocator());
			loaded.setCmd(aBinaryBundle.getCmd());
			loaded.setArgs(aBinaryBundle.getArgs());
			loaded.setProperties(aBinaryBundle.getProperties());

			// Validation runs on the merged bundle, so an invalid result throws before the DAO
			// update and the transaction rolls back.
			validateBeforeUpdate(loaded);

			binaryBundleDAO.update(loaded);
			// Same synchronization switch as in create, needed for the commit listener below to be
			// registered.
			txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

					@Override
					public void afterCompletion(final int aStatus) {
						if (aStatus == TransactionSynchronization.STATUS_COMMITTED) {
							log.info("binary-bundle[" + loaded + "] updated");
							fireUpdated(loaded);
						}
					}
				});
			}

			return loaded;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public RSBinaryBundle getByID(final String aID) throws RSException {
		try {
			return binaryBundleDAO.selectByID(aID);
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public RSBinaryBundleQueryResult getByQuery(final RSBinaryBundleQuery aQuery) throws RSException {
		try {
			final List<RSBinaryBundle> loaded = new ArrayList<>();
			final RSBinaryBundleQueryResult result = new RSBinaryBundleQueryResult();
			result.setQuery(aQuery);
			result.setBundles(loaded);
			// A null query is not an error: it yields a result with a null query and an empty
			// list.
			if (aQuery == null) {
				return result;
			}
			// The DAO filters only by name and platform and returns IDs; the version is matched in
			// memory by isVersionMatch on each loaded bundle.
			final List<String> platformAndNameMatch = binaryBundleDAO.selectByNameAndPlatform(aQuery.getName(), aQuery.getPlatform());
			for (final String next : platformAndNameMatch) {
				final RSBinaryBundle bin = getByID(next);
				// An ID whose bundle is gone by the time it is loaded is skipped.
				if (bin == null) {
					continue;
				}
				if (bin.isVersionMatch(aQuery.getVersion())) {
					loaded.add(bin);
				}
			}
			// The final order comes from BinaryBundleVersionComparator, not from the DAO.
			Collections.sort(loaded, new BinaryBundleVersionComparator());
			return result;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	@Transactional(readOnly = true, propagation = Propagation.REQUIRED, isolation = Isolation.SERIALIZABLE, rollbackFor = RSException.class)
	@Override
	public List<RSBinaryBundle> getAll() throws RSException {
		try {
			final List<String> bundleIDs = binaryBundleDAO.selectAll();
			final List<RSBinaryBundle> bundles = new ArrayList<>();
			for (final String next : bundleIDs) {
				// Unlike getByQuery, a null from getByID is added to the list unchanged.
				bundles.add(getByID(next));
			}
			return bundles;
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	@Override
	public void delete(final String aID) throws RSException {
		try {
			binaryBundleDAO.getExclusiveLock();

			// The bundle is loaded before deletion so that the event fired after the commit
			// carries the full entity.
			final RSBinaryBundle loaded = binaryBundleDAO.selectByID(aID);
			if (loaded != null) {

				binaryBundleDAO.delete(aID);

				// Unlike create and update, this method does not set the manager's synchronization
				// mode and relies on whatever mode it currently has.
				if (TransactionSynchronizationManager.isSynchronizationActive()) {
					TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {

						@Override
						public void afterCompletion(final int aTxStatus) {
							if (aTxStatus == TransactionSynchronization.STATUS_COMMITTED) {
								log.info("binary-bundle[" + loaded + "] deleted ");
								fireDeleted(loaded);
							}
						}
					});
				}
			}
		} catch (RSException e) {
			throw e;
		} catch (Throwable t) {
			throw new RSException(t.getMessage(), t); // NOSONAR
		}
	}

	/**
	 * Checks run in a fixed order (null, then empty key fields, then too-long key fields, then the
	 * ValidationUtil checks), and the first failure throws with its own code.
	 */
	private void validate(final RSBinaryBundle aBinaryBundle) throws Exception {
		if (aBinaryBundle == null) {
			throw new RSException("illegal null-binary-bundle").code("rs.binary-bundle.invalid");
		}
		if (aBinaryBundle.getName() == null || aBinaryBundle.getName().length() == 0) {
			throw new RSException("binary-bundle name is empty").code("rs.binary-bundle.invalid.empty-name");
		}
		if (aBinaryBundle.getVersion() == null || aBinaryBundle.getVersion().length() == 0) {
			throw new RSException("binary-bundle version is empty").code("rs.binary-bundle.invalid.empty-version");
		}
		if (aBinaryBundle.getPlatform() == null || aBinaryBundle.getPlatform().length() == 0) {
			throw new RSException("binary-bundle platform is empty").code("rs.binary-bundle.invalid.empty-platform");
		}
		if (aBinaryBundle.getName() != null && aBinaryBundle.getName().length() > MAX_LENGTH) {
			// For example, a 101-character name throws with code too-long-name and parameters name
			// and length "100".
			throw new RSException("binary-bundle name[{{name}}] is too long -> max[{{length}}]").code("rs.binary-bundle.invalid.too-long-name")
					.add("name", aBinaryBundle.getName()).add("length", String.valueOf(MAX_LENGTH));
		}
		if (aBinaryBundle.getVersion() != null && aBinaryBundle.getVersion().length() > MAX_LENGTH) {
			throw new RSException("binary-bundle version[{{version}}] is too long -> max[{{length}}]").code("rs.binary-bundle.invalid.too-long-version")
					.add("version", aBinaryBundle.getVersion()).add("length", String.valueOf(MAX_LENGTH));
		}
		if (aBinaryBundle.getPlatform() != null && aBinaryBundle.getPlatform().length() > MAX_LENGTH) {
			throw new RSException("binary-bundle platform[{{platform}}] is too long -> max[{{length}}]").code("rs.binary-bundle.invalid.too-long-platform")
					.add("platform", aBinaryBundle.getPlatform()).add("length", String.valueOf(MAX_LENGTH));
		}
		// Description, cmd and args go through the same ValidationUtil check as the key fields
		// even though they were not null-checked above; dataLocator and properties are not checked
		// at all.
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getName());
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getVersion());
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getPlatform());
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getDescription());
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getCmd());
		ValidationUtil.validateNoWhitespaceCharacters(aBinaryBundle.getArgs());
	}

	private void validateBeforeCreate(final RSBinaryBundle aBinaryBundle) throws Exception {
		validate(aBinaryBundle);

		// Create adds the duplicate-key check on top of validate; update runs its own check only
		// when the key changes, so validateBeforeUpdate does not repeat it.
		if (binaryBundleDAO.selectByNameVersionPlatform(aBinaryBundle.getName(), aBinaryBundle.getVersion(), aBinaryBundle.getPlatform()) != null) {
			final RSException e = new RSException("binary-bundle with name[{{name}}] version[{{version}}] platform[{{platform}}] already exists");
			e.setCode("rs.binary-bundle.double");
			e.add("name", aBinaryBundle.getName()).add("version", aBinaryBundle.getVersion()).add("platform", aBinaryBundle.getPlatform());
			throw e;
		}
	}

	private void validateBeforeUpdate(final RSBinaryBundle aBinaryBundle) throws Exception {
		validate(aBinaryBundle);
	}

	/**
	 * Collaborators are injected through these setters; the operations dereference them without
	 * null checks, so all three must be set before the service is used.
	 */
	public void setSystemService(final SystemService aSystemService) {
		systemService = aSystemService;
	}

	public void setTransactionManager(final AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setBinaryBundleDAO(final BinaryBundleDAO aBinaryBundleDAO) {
		binaryBundleDAO = aBinaryBundleDAO;
	}
}
