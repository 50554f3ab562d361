/*
 * Integration test of the workspace service against a Spring context and Derby datasets drawn from
 * six modules. setUp takes the workspace and ACL service beans from the context that the base
 * class builds, and each test then works through them. doCreate holds the shared creation checks:
 * testCreate runs it once, and testCreate_concurrent runs it in ten parallel threads. testGetByID
 * reads rows that the workspace dataset must already hold.
 */
package de.welreren.rs.workspace.service.workspace;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkspaceServiceTest extends AbstractDBTest {

  /**
   * Spring configuration returned by getSpringConfig, listed in the same module order as the
   * datasets in getDBXmls, from core first to workspace last.
   */
  protected String[] springConfig = new String[] {
      "de/welreren/rs/core/spring/core.dev.xml",     
      "de/welreren/rs/protocol/spring/protocol.xml", 
      "de/welreren/rs/job/spring/job.xml", 
      "de/welreren/rs/storage/spring/storage.xml",
      "de/welreren/rs/auth/spring/auth.xml", 
      "de/welreren/rs/workspace/spring/workspace.xml"    
  };

  protected String[] getSpringConfig() {
    return springConfig;
  }
  
  /**
   * The first five datasets use ../ paths into sibling module directories, and the last one lies
   * inside this module.
   */
  protected List<String> getDBXmls() {
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  protected WorkspaceService service;
  protected WorkspaceACLService aclService;

  @Override
  public void setUp() throws Exception {
    // ctx is read only after super.setUp has run, so the two bean lookups below must follow it.
    super.setUp();
    service = (WorkspaceService)ctx.getBean("workspaceService");
    aclService = (WorkspaceACLService)ctx.getBean("workspaceACLService");
  }
  
  @Override
  public void tearDown() throws Exception {
    service = null;
    super.tearDown();
  }
  
  public void testCreate_concurrent() {
    List<Thread> threads = new ArrayList<Thread>();
    // The list is synchronized because all ten worker threads may add to it at once. A failure
    // inside a worker does not fail the test by itself, so it is collected here instead.
    final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
    for (int i=0; i<10; i++) {
      // Each thread gets its own name, workspace-0 to workspace-9, so the ten first creations do
      // not clash with one another.
      final String name = new StringBuilder("workspace-").append(i).toString();
      Thread t = new Thread(new Runnable() {
        public void run() {
          try {
            doCreate(name);
          } catch (Throwable e) {
            errors.add(e);
          }
        }
      });
      threads.add(t);
    }
    // Every thread is built before any starts, and every one is joined before errors is read, so
    // all failures are recorded by then.
    for (Thread next : threads) {
      next.start();
    }
    for (Thread next : threads) {
      try {
        next.join();
      } catch (InterruptedException e) {
        fail(e.getMessage());
      }
    }
    if (!errors.isEmpty()) {
      // Only the first collected error is reported. String.valueOf turns a null message into the
      // text null, so fail is never given null.
      fail(String.valueOf(errors.get(0).getMessage()));
    }
  }
  
  public void doCreate(String aName) {
    try {
      RSWorkspace ws = new RSWorkspace();
      // The preset ID xxx is there only to show below that create returns a workspace with a
      // different ID.
      ws.setID("xxx");
      ws.setName(aName);
      Map<String, String> properties = new HashMap<String, String>();
      properties.put("x", "y");
      properties.put("a", "b");    
      ws.setProperties(properties);

      RSWorkspace created = service.create(ws);
      assertFalse(ws.getID().equals(created.getID()));
      assertEquals(ws.getName(), created.getName());
      assertEquals(properties.size(), created.getProperties().size());

      // Creating a workspace must also make ACL data that can be read through the new ID.
      assertFalse(aclService.getByWorkspace(created.getID()) == null);
      
      // Submitting the same workspace a second time must throw RSException. If create returns
      // instead, fail() is reached.
      try {
        created = service.create(ws);
        fail();
      } catch (RSException e) {
      }
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
  
  public void testCreate() {
    doCreate("xxy");
  }
  
  public void testGetByID() {
    try {
      // This test relies on the workspace dataset: ID 1 is named PF1 and has two properties, and
      // no row has ID 3, so getByID returns null for it.
      RSWorkspace ws = service.getByID("1");
      assertEquals("1", ws.getID());
      assertEquals("PF1", ws.getName());
      assertEquals(2, ws.getProperties().size());

      ws = service.getByID("3");
      assertEquals(null, ws);
      
    } catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
