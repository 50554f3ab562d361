/*
 * Integration tests of schema revision locking, run against a database seeded from per-module XML
 * datasets and a storage directory rebuilt from runtime/A.zip before each test. setUp takes the
 * schema revision, lock and production bundle services from the Spring context built from
 * springConfig, and every test works on revision "320". A lock call adds one lock ID that
 * lockService can resolve, and updateLocked saves the revision and drops that lock. A second lock,
 * updateLocked after the lock was released, and updateLocked without any lock are each expected to
 * throw. setUp and tearDown run around each test, so lock state and storage do not carry over from
 * one test to the next.
 */
package de.welreren.rs.workspace.service.schema;

import de.welreren.common.lock.api.LockService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SchemaRevisionServiceLockTest extends AbstractDBTest {

  /**
   * When true, setUp and tearDown delete every directory under runtime except .svn, and setUp
   * refills it from runtime/A.zip; when false, storage carries over between tests.
   */
  private static final boolean CLEAN_STORAGE = true;

  /**
   * Spring resources returned by getSpringConfig; the lock module is among them, which lets setUp
   * fetch lockService.
   */
  protected String[] springConfig = new String[] { 
    "de/welreren/rs/core/spring/core.dev.xml",
    "de/welreren/rs/protocol/spring/protocol.xml",
    "de/welreren/rs/bin/spring/bin.xml",
    "de/welreren/common/lock/spring/lock.xml",
    "de/welreren/rs/job/spring/job.xml",
    "de/welreren/rs/storage/spring/storage.xml",
    "de/welreren/rs/auth/spring/auth.xml",
    "de/welreren/rs/workspace/spring/workspace.xml",
  };

  protected SchemaRevisionService service;

  protected LockService lockService;

  protected ProductionBundleService productionBundleService;

  @Override
  protected String[] getSpringConfig() {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls() {
    // Dataset files handed to the base class, one for each Spring module listed in springConfig
    // and in the same order.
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

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Beans are looked up by name, and ctx is read only after super.setUp() has returned.
    service = (SchemaRevisionService)ctx.getBean("schemaRevisionService");
    lockService = (LockService)ctx.getBean("lockService");
    productionBundleService = (ProductionBundleService)ctx.getBean("productionBundleService");
    
    if(CLEAN_STORAGE){
      // Only directories are removed and plain files stay, so A.zip itself survives for the unzip
      // below; the .svn check leaves version control metadata in place.
      for(File next : new File("runtime").listFiles()){
        if(next.isDirectory() && !next.getName().equals(".svn")){
          Files.delete(next);
        }
      }
      // unzip
      ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
    }
  }

  @Override
  public void tearDown() throws Exception {
    // Bean references are cleared before super.tearDown(), so the test instance no longer reaches
    // this test's beans.
    service = null;
    lockService = null;
    productionBundleService = null;
    super.tearDown();
    
    if(CLEAN_STORAGE){
      for(File next : new File("runtime").listFiles()){
        if(next.isDirectory() && !next.getName().equals(".svn")){
          Files.delete(next);
        }
      }
    }
  }

  
  /**
   * Locks revision 320 and extends the lock it got; the test passes as long as protractLocks does
   * not throw, since nothing is asserted after the call.
   */
  public void testProtractLocks(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      // Lock entries are cast to String so they can be passed to lockService.getByID.
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);
      loaded.setDescription("new desc");
      
      service.protractLocks(loaded.getID(), loaded.getLocks());
    }
    catch (Throwable t) {
      // Any Throwable, including the AssertionFailedError thrown by the assertions and by fail(),
      // becomes a test failure carrying its message after the stack trace is printed.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  
  public void testLock(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);
      loaded.setDescription("new desc");
      
      // updateLocked saves the change and gives up the lock: the returned revision has no locks
      // and lockService no longer finds the old ID.
      RSRevision<RSSchemaContent> updated = service.updateLocked(loaded);
      assertEquals(0, updated.getLocks().size());
      assertTrue(lockService.getByID(lockID) == null);
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testSwitchToTest(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);
      
      // The seeded data is expected to link revision 320 to exactly one production bundle.
      List<RSProductionBundle> bundles = productionBundleService.getBySchemaRevision("320");
      assertEquals(1, bundles.size());
      
      try{
        // switchToTest on the locked revision must throw; fail() raises an Error, which the catch
        // of Exception below does not swallow, so a missing exception still reaches the outer
        // handler.
        service.switchToTest("320");
        fail();
      } catch (Exception e) {
        // ok
      }

      // The bundle count is unchanged, which shows the failed switch left the bundles as they
      // were.
      bundles = productionBundleService.getBySchemaRevision("320");
      assertEquals(1, bundles.size());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  
  public void testLockWithReAquireLock(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);
      
      loaded.setDescription("new desc");
      RSRevision<RSSchemaContent> updated = service.updateLocked(loaded);
      
      // Locking again after updateLocked yields a new lock: the old ID no longer resolves, while
      // the new ID does.
      updated = service.lock("320", true);
      assertEquals(1, updated.getLocks().size());
      assertTrue(lockService.getByID(lockID) == null);
      assertTrue(lockService.getByID((String)updated.getLocks().get(0)) != null);
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  
  public void testDoubleLock(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());

      loaded.setDescription("new desc");
      // The revision is still locked by the first call, so locking it again must throw; loaded
      // keeps the first call's result because the assignment never completes.
      try{
        // second lock must fail
        loaded = service.lock("320", true);
        fail();
      } catch (Exception e) {
        // ok
      }
      
      // updateLocked with the original lock still succeeds after the rejected second attempt.
      RSRevision<RSSchemaContent> updated = service.updateLocked(loaded);
      assertEquals(0, updated.getLocks().size());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testLockWithExpiration(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);

      loaded.setDescription("new desc");
      
      // expire lock
      lockService.release(lockID, true);
      assertTrue(lockService.getByID(lockID) == null);

      // Once the lock is gone updateLocked must reject the revision, while the plain update below
      // needs no lock.
      try{
        // update must fail
        service.updateLocked(loaded);
        fail();
      } catch (Exception e) {
        // ok
      }
      
      // normal update must work
      loaded = service.update(loaded);
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testRelock(){
    try{
      RSRevision<RSSchemaContent> loaded = service.lock("320", true);
      // secondLoaded is read with getByID before anything changes, giving a separate copy of the
      // same revision without a lock.
      RSRevision<RSSchemaContent> secondLoaded = service.getByID("320");

      assertEquals("320", loaded.getID());
      assertEquals(1, loaded.getLocks().size());
      
      String lockID = (String)loaded.getLocks().get(0);
      assertTrue(lockService.getByID(lockID) != null);

      loaded.setDescription("new desc");

      // expire lock
      lockService.release(lockID, true);
      assertTrue(lockService.getByID(lockID) == null);
      
      // relock gets a new lock for the copy whose lock was released, and updateLocked then accepts
      // it.
      loaded = service.relock(loaded, true);
      service.updateLocked(loaded);
      
      // Relocking the copy that was read before that update is expected to throw.
      try{
        // second relock must fail
        service.relock(secondLoaded, true);
        fail();
      } catch (Exception e) {
        // ok
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testUpdateLocked(){
    try{
      // getByID returns the revision without taking a lock, so getLocks() is empty.
      RSRevision<RSSchemaContent> loaded = service.getByID("320");
      assertEquals("320", loaded.getID());
      assertEquals(0, loaded.getLocks().size());

      loaded.setDescription("new desc");
      
      // updateLocked needs a held lock, so with none it must throw.
      try{
        // updateLocked must fail
        loaded = service.updateLocked(loaded);
        fail();
      } catch (Exception e) {
        // ok
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  /**
   * A plain update must succeed on an unlocked revision; the test checks only that no exception is
   * thrown.
   */
  public void testUpdate(){
    try{
      RSRevision<RSSchemaContent> loaded = service.getByID("320");
      assertEquals("320", loaded.getID());
      assertEquals(0, loaded.getLocks().size());

      loaded.setDescription("new desc");
      
      // normal update must work
      loaded = service.update(loaded);
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
