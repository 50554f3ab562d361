/*
 * Starts one server with short lifetimes (tokens 4000 ms, terminated jobs 1000 ms, storage items
 * 2000 ms). Each test sleeps past the relevant lifetime and then calls the housekeeping bean's run
 * method on the test thread, taking the bean from the server's context. Once a token may have
 * expired, the test logs in again before making further proxy calls. Each test then polls or
 * asserts that the collected entry is gone.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welreren.rs.auth.service.security.ExpiredTokenCollector;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.job.service.job.TerminatedJobCollector;
import de.welreren.rs.storage.api.StorageGCRecord;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.service.StorageInspector;
import de.welreren.rs.storage.api.service.StorageItemUnknownException;
import de.welreren.rs.storage.api.service.StorageServiceSecured;
import de.welreren.rs.storage.io.StorageDataWriterHTTPFactory;
import de.welreren.rs.storage.service.ExpiredNotCommittedStorageItemCollector;
import de.welreren.rs.storage.service.StorageItemGarbageCollector;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The housekeeping targets that Quartz runs, run here as their triggers run them, on a server whose
 * tokens live 4 s, terminated jobs 1 s and storage items 2 s.
 */
public class HousekeepingTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static RunningServer rs;

  @BeforeClass
  public static void start() throws Exception {
    // The third argument is property text with one key=value per line; the sleeps below are
    // measured against these millisecond values.
    rs = new RunningServer(tmp, "rs-housekeeping", "rs.server.token.expire-time=4000\n"
        + "rs.server.job.terminated-live-time=1000\nrs.server.storage.expire-time=2000\n");
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  @Test
  public void anExpiredTokenIsCollectedWithItsLocks() throws Exception {
    rs.login("admin", "admin");
    RSSchema schema = rs.schema(rs.workspace("locks"), "locked", null);
    SchemaRevisionServiceRemote revisions = rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote");
    // The revision is created and locked after the login above; the arguments 10000 and 1000 are
    // passed as they stand.
    String id = revisions.createAndLock(RunningServer.revision(schema, "1"), 10000, 1000).getObject().getID();
    // 4500 ms outlasts the 4000 ms token lifetime, so the token from the login above has expired
    // when the collector runs next.
    Thread.sleep(4500);
    ((ExpiredTokenCollector) rs.services().getBean("expiredTokenCollector")).run();
    // A fresh login replaces the expired token before the proxy calls that follow.
    rs.login("admin", "admin");
    // The lock owners are polled up to 40 × 250 ms = 10 s until the list is empty.
    for (int i = 0; i < 40 && !revisions.getLocksOwners(id).getObject().isEmpty(); i++) {
      Thread.sleep(250);
    }
    assertTrue(revisions.getLocksOwners(id).getObject().isEmpty());
  }

  @Test
  public void aTerminatedJobIsCollectedAfterItsLiveTime() throws Exception {
    JobService jobs = (JobService) rs.services().getBean("jobService");
    RSJob job = new RSJob();
    job.setRealm("HOUSEKEEPING-TEST");
    String id = jobs.schedule(job).getID();
    jobs.activate(id, null);
    jobs.terminate(id, null);
    // 1500 ms outlasts the 1000 ms live time, so after the collector runs, getByID is expected to
    // return null.
    Thread.sleep(1500);
    ((TerminatedJobCollector) rs.services().getBean("terminatedJobCollector")).run();
    assertNull(jobs.getByID(id));
  }

  @Test
  public void uncommittedAndUnreferencedItemsAreCollected() throws Exception {
    rs.login("admin", "admin");
    StorageServiceSecured storage = rs.proxy(StorageServiceSecured.class, "StorageServiceSecured");
    // The item open is allocated but never written or committed; the item garbage below is written
    // and committed, but nothing refers to it.
    StorageItem open = storage.allocate(new StorageItemAllocateHint());
    StorageDataWriterHTTPFactory http = new StorageDataWriterHTTPFactory();
    http.setStorageService(storage);
    http.setUrl(rs.url + "/data/storage-writer");
    StorageWriter writer = new StorageWriter(storage, http, new StorageItemAllocateHint());
    File file = new File(tmp.getRoot(), "garbage.txt");
    Files.write(file.toPath(), "garbage".getBytes(StandardCharsets.UTF_8));
    String garbage = writer.store(file, "garbage.txt");
    for (int i = 0; i < 40 && !writer.isTransferred(); i++) {
      Thread.sleep(250);
    }
    writer.commit(new Properties());
    StorageItemGarbageCollector collector = (StorageItemGarbageCollector) rs.services().getBean("storageItemGarbageCollector");
    // The sync runs after the commit and before the 2500 ms sleep, which outlasts the 2000 ms
    // storage lifetime.
    collector.syncStorageAndMonitor();
    Thread.sleep(2500);

    ((ExpiredNotCommittedStorageItemCollector) rs.services().getBean("expiredNotCommittedStorageItemCollector")).run();
    // The transfer wait and the sleep may have outlasted the 4000 ms token from the login at the
    // start, so the test logs in again.
    rs.login("admin", "admin");
    try {
      storage.getStatus(open.getID());
      fail("the uncommitted item is rolled back");
    } catch (StorageItemUnknownException expected) {
    }

    // Each listed reporter bean is run as a Runnable on this thread before the GC is scheduled and
    // run.
    for (String reporter : new String[] {"binaryBundleStorageItemReporter", "libraryRevisionStorageItemReporter",
        "logicalSupplementMaterialStorageItemReporter", "physicalSupplementMaterialStorageItemReporter",
        "schemaRevisionPreviewStorageItemReporter", "productionBundleStorageItemReporter",
        "schemaRevisionStorageItemReporter", "txformRevisionStorageItemReporter"}) {
      ((Runnable) rs.services().getBean(reporter)).run();
    }
    StorageInspector inspector = rs.proxy(StorageInspector.class, "StorageInspector");
    // scheduleGC is followed directly by collector.run on this thread, and the record is then
    // polled for up to 10 s.
    inspector.scheduleGC();
    collector.run();
    StorageGCRecord record = null;
    for (int i = 0; i < 40 && record == null; i++) {
      Thread.sleep(250);
      record = inspector.getLastStorageGCRecord();
    }
    // getItems is compared as a Long, so the expected count is boxed with Long.valueOf.
    assertEquals(Long.valueOf(1), record.getItems());
    try {
      storage.getStatus(garbage);
      fail("the unreferenced item is collected");
    } catch (StorageItemUnknownException expected) {
    }
  }
}
