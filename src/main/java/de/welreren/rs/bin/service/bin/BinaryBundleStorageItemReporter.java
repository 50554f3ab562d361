/*
 * Runnable job that reports to the storage monitor which data locators binary bundles still
 * reference. run lists all bundle IDs in its own read-only transaction and loads each bundle
 * through BinaryBundleService. It groups bundle IDs by data locator and passes the map to
 * StorageItemMonitorService.protract, then protracts itself with the protraction monitor. start
 * protracts once before delegating to the base class. All collaborators are injected through
 * setters.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.storage.service.StorageItemProtractionMonitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class BinaryBundleStorageItemReporter extends RSAbstractService implements Runnable {
	private StorageItemMonitorService storageItemMonitorService;
	private BinaryBundleService binaryBundleService;
	private AbstractPlatformTransactionManager txManager;
	private BinaryBundleDAO binaryBundleDAO;
	private StorageItemProtractionMonitor protractionMonitor;

	@Override
	public void start() throws Exception {
		protractMe();
		super.start();
	}

	protected void protractMe() {
		// The key is getClass().toString(), so a subclass protracts under its own class name
		// rather than this one.
		protractionMonitor.protract(getClass().toString());
	}

	/**
	 * Failures are logged and swallowed, so run still reaches protractMe after a failed report.
	 */
	protected void report(final Map<String, Set<String>> aDataLocatorsToOwners) throws RSException {
		try {
			storageItemMonitorService.protract(aDataLocatorsToOwners);
			log.debug("reported [" + aDataLocatorsToOwners.size() + "] storage-items for binary-bundles");
		} catch (final Exception e) {
			log.error("cannot report storage-items for binary-bundles", e);
		}
	}

	/**
	 * Creates the owner set the first time a locator is seen; for example, bundles b1 and b2
	 * sharing locator L give {L: [b1, b2]}. A null owner still registers the locator, with an
	 * empty set.
	 */
	protected void addReport(final Map<String, Set<String>> aDataLocatorsToOwners, final String aDataLocator, final String aOwner) {
		Set<String> owners = aDataLocatorsToOwners.get(aDataLocator);
		if (owners == null) {
			owners = new HashSet<>();
			aDataLocatorsToOwners.put(aDataLocator, owners);
		}
		if (aOwner != null) { // owner may be null
			owners.add(aOwner);
		}
	}

	/**
	 * Suspends any current transaction and opens a new read-only serializable one just for the ID
	 * listing, committing it before the bundles are loaded; any failure rolls it back and
	 * rethrows.
	 */
	private List<String> getBinaryBundles() throws Throwable { // NOSONAR
		final DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
		def.setReadOnly(true);
		// start/begin the transaction
		final TransactionStatus status = txManager.getTransaction(def);
		try {
			final List<String> binaryBundles = binaryBundleDAO.selectAll();
			// commit the transaction
			txManager.commit(status);
			return binaryBundles;
		} catch (final Throwable t) { // NOSONAR
			txManager.rollback(status);
			throw t;
		}
	}

	@Override
	public void run() {
		log.debug("storageitem-reporter for binary-bundles runs...");
		try {
			final Map<String, Set<String>> dataLocatorsToOwners = new HashMap<>();
			for (final String binaryBundleID : getBinaryBundles()) {
				// If getByID returns null for a bundle deleted after the listing, the dereference
				// below throws, and the catch at the end skips both the report and protractMe for
				// this run.
				final RSBinaryBundle binaryBundle = binaryBundleService.getByID(binaryBundleID);
				// Bundles without a data locator hold no storage item and are left out of the
				// report.
				if (binaryBundle.getDataLocator() != null) {
					addReport(dataLocatorsToOwners, binaryBundle.getDataLocator(), binaryBundle.getID());
				}
			}
			report(dataLocatorsToOwners);
			protractMe();
		} catch (final Throwable t) { // NOSONAR do not fail
			log.error("cannot report storageitems for binary-bundles", t);
		}
	}

	/**
	 * All five collaborators are dereferenced without null checks in start and run, so each must
	 * be set before either is called.
	 */
	public void setStorageItemMonitorService(final StorageItemMonitorService aStorageItemMonitorService) {
		storageItemMonitorService = aStorageItemMonitorService;
	}

	public void setTransactionManager(final AbstractPlatformTransactionManager aTxManager) {
		txManager = aTxManager;
	}

	public void setBinaryBundleService(final BinaryBundleService aBinaryBundleService) {
		binaryBundleService = aBinaryBundleService;
	}

	public void setBinaryBundleDAO(final BinaryBundleDAO aBinaryBundleDAO) {
		binaryBundleDAO = aBinaryBundleDAO;
	}

	public void setProtractionMonitor(final StorageItemProtractionMonitor aProtractionMonitor) {
		protractionMonitor = aProtractionMonitor;
	}
}
