/*
 * Tests the revision service's locking through a Spring context and database datasets, using
 * revision "200". setUp rebuilds the runtime directory from runtime/A.zip and fetches the revision
 * and lock services from the context, so every test starts from the same unpacked files; tearDown
 * deletes them again. Most tests first poll until the revision's content signature is valid, then
 * lock it and compare the lock IDs on the revision with what LockService returns. Together they
 * check that updateLocked needs a live lock and releases it, that a second lock is rejected, and
 * that plain update works without one.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.common.lock.api.LockService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse enthaelt die Unit-Tests in Bezug auf das TXFormRevisionService,
 * welches den eigentlichen Umgang mit den Revisionen eines TXForms repraesentiert.
 */
public class TXFormRevisionServiceLockTest extends AbstractDBTest {

	// Schmeißt die Test-Ergebnisse aus dem System!
	private static final boolean CLEAN_STORAGE = true;

	/**
	 * Spring XML resources handed to the base class through getSpringConfig.
	 */
	protected String[] springConfig = {
			"de/welreren/rs/core/spring/core.dev.xml",
			"de/welreren/rs/protocol/spring/protocol.xml",
			"de/welreren/rs/bin/spring/bin.xml",
			"de/welreren/common/lock/spring/lock.xml",
			"de/welreren/rs/job/spring/job.xml",
			"de/welreren/rs/storage/spring/storage.xml",
			"de/welreren/rs/auth/spring/auth.xml",
			"de/welreren/rs/workspace/spring/workspace.xml"};
	
	protected TXFormRevisionService service;
	protected LockService lockService;

	@Override
	protected String[] getSpringConfig() {
		return springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		// Dataset paths are relative to the working directory, and all but the last point into
		// sibling module directories, so the tests must run from this module's directory.
		List<String> xmls = new ArrayList<String>();

		xmls.add("../rs.core/etc/derby/dataset.core.xml");
		xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
		xmls.add("../rs.bin/etc/derby/dataset.bin.xml");
		xmls.add("../rs.lock/etc/derby/dataset.lock.xml");
		xmls.add("../rs.job/etc/derby/dataset.job.xml");
		xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
		xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
		xmls.add("etc/derby/dataset.workspace.xml");

		return xmls;
	}

	/**
	 * Mit Hilfe der RS-Spring-Config wird das Revision-Service gefuellt.
	 */
	@Override
	public void setUp() throws Exception {
		super.setUp();
		service = (TXFormRevisionService) ctx.getBean("txformRevisionService");
		lockService = (LockService) ctx.getBean("lockService");

		// Requires an existing runtime directory, because listFiles returns null otherwise. Every
		// subdirectory except .svn is deleted before A.zip is unpacked, so earlier test runs leave
		// nothing behind.
		if (CLEAN_STORAGE) {
			for (File next : new File("runtime").listFiles()) {
				if (next.isDirectory() && !next.getName().equals(".svn")) {
					Files.delete(next);
				}
			}

			ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
		}
	}

	@Override
	public void tearDown() throws Exception {
		service = null;
		lockService = null;

		super.tearDown();

		// Deletes the unpacked directories again without unzipping; setUp restores them before the
		// next test.
		if (CLEAN_STORAGE) {
			for (File next : new File("runtime").listFiles()) {
				if (next.isDirectory() && !next.getName().equals(".svn")) {
					Files.delete(next);
				}
			}
		}
	}

	/**
	 * Polls getByID once a second with no limit on attempts, returning only when the content
	 * reports a valid signature; the tests call it before locking revision 200.
	 */
	private void waitForAnalysisCompleted(String aID) throws Exception {
		RSRevision<RSTXFormContent> loaded = service.getByID(aID);
		System.out.print("waiting for analysis completed");
		while (!loaded.getContent().isSignatureValid()) {
			System.out.print(".");
			Thread.sleep(1000);
			loaded = service.getByID(aID);
		}
		System.out.println("  done");
	}

	public void testProtractLocks() {
		try {
			waitForAnalysisCompleted("200");
			// Only the ID and the lock list reach protractLocks, so the description change is not
			// saved; the test passes if no exception is thrown.
			RSRevision<RSTXFormContent> loaded = service.lock("200", true);
			assertEquals("200", loaded.getID());
			assertEquals(1, loaded.getLocks().size());
			String lockID = loaded.getLocks().get(0);
			assertTrue(lockService.getByID(lockID) != null);

			loaded.setDescription("new desc");
			service.protractLocks(loaded.getID(), loaded.getLocks());
		} catch (Throwable t) {
			// Any failure, including assertion errors, is printed and reported as a test failure
			// with its message.
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testLock() {
		try {
			waitForAnalysisCompleted("200");
			RSRevision<RSTXFormContent> loaded = service.lock("200",true);
			assertEquals("200", loaded.getID());
			assertEquals(1, loaded.getLocks().size());
			String lockID = loaded.getLocks().get(0);
			assertTrue(lockService.getByID(lockID) != null);

			loaded.setDescription("new desc");
			// Saving through updateLocked releases the lock: the result carries no locks, and
			// LockService no longer finds the old ID.
			RSRevision<RSTXFormContent> updated = service.updateLocked(loaded);
			assertEquals(0, updated.getLocks().size());
			assertTrue(lockService.getByID(lockID) == null);

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testLockWithReAquireLock() {
		try {
			waitForAnalysisCompleted("200");
			RSRevision<RSTXFormContent> loaded = service.lock("200",true);
			assertEquals("200", loaded.getID());
			assertEquals(1, loaded.getLocks().size());
			String lockID = loaded.getLocks().get(0);
			assertTrue(lockService.getByID(lockID) != null);

			loaded.setDescription("new desc");
			RSRevision<RSTXFormContent> updated = service.updateLocked(loaded);

			// Waits again before relocking; the new lock must have its own ID, while the old one
			// stays gone.
			waitForAnalysisCompleted("200");
			updated = service.lock("200",true);
			assertEquals(1, updated.getLocks().size());
			assertTrue(lockService.getByID(lockID) == null);
			assertTrue(lockService.getByID(updated.getLocks().get(0)) != null);

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testDoubleLock() {
		try {
			waitForAnalysisCompleted("200");
			RSRevision<RSTXFormContent> loaded = service.lock("200",true);
			assertEquals("200", loaded.getID());
			assertEquals(1, loaded.getLocks().size());

			loaded.setDescription("new desc");
			try {
				// A second lock on the already locked revision must throw. Because it throws,
				// loaded keeps the first lock, which the following updateLocked relies on.
				loaded = service.lock("200",true);
				fail();
			} catch (Exception e) {}

			RSRevision<RSTXFormContent> updated = service.updateLocked(loaded);
			assertEquals(0, updated.getLocks().size());

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testLockWithExpiration() {
		try {
			waitForAnalysisCompleted("200");
			RSRevision<RSTXFormContent> loaded = service.lock("200",true);
			assertEquals("200", loaded.getID());
			assertEquals(1, loaded.getLocks().size());
			String lockID = loaded.getLocks().get(0);
			assertTrue(lockService.getByID(lockID) != null);

			loaded.setDescription("new desc");
			// Releases the lock directly in LockService, so updateLocked must fail, while plain
			// update, which needs no lock, still succeeds.
			lockService.release(lockID,true);
			assertTrue(lockService.getByID(lockID) == null);

			try {
				service.updateLocked(loaded);
				fail();
			} catch (Exception e) {}
			loaded = service.update(loaded);

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testUpdateLocked() {
		try {
			// The dataset revision starts without locks, so updateLocked must be rejected.
			RSRevision<RSTXFormContent> loaded = service.getByID("200");
			assertEquals("200", loaded.getID());
			assertEquals(0, loaded.getLocks().size());

			loaded.setDescription("new desc");
			try {
				loaded = service.updateLocked(loaded);
				fail();
			} catch (Exception e) {
			}

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

	public void testUpdate() {
		try {
			RSRevision<RSTXFormContent> loaded = service.getByID("200");
			assertEquals("200", loaded.getID());
			assertEquals(0, loaded.getLocks().size());

			loaded.setDescription("new desc");
			// A plain update succeeds on an unlocked revision.
			loaded = service.update(loaded);

		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

}
