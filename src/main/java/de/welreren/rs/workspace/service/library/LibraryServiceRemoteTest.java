/*
 * Database test that starts a Spring context from the listed configurations, loads the listed
 * datasets and exercises the remote library service bean. setUp fetches the bean after the base
 * class has run its own setup, and tearDown drops it before the base class cleans up.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.library.LibraryServiceRemote;

import java.util.ArrayList;
import java.util.List;

/**
 * test of {@link LibraryServiceRemote} service<br>
 */
public class LibraryServiceRemoteTest extends AbstractDBTest
{
  //--- protected data ---
  
  protected String[] springConfig = new String[] {
          "de/welreren/rs/core/spring/core.dev.xml",
          "de/welreren/rs/protocol/spring/protocol.xml",
          "de/welreren/rs/bin/spring/bin.xml",
          "de/welreren/common/lock/spring/lock.xml",
          "de/welreren/rs/job/spring/job.xml",
          "de/welreren/rs/storage/spring/storage.xml",
          "de/welreren/rs/auth/spring/auth.xml",
          "de/welreren/rs/workspace/spring/workspace.xml"};
  
  /** injected service */
  protected LibraryServiceRemote service;

  //--- override ---
  
  @Override
  protected String[] getSpringConfig()
  {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls()
  {
    // Dataset paths are relative to the working directory; all but the last point into sibling
    // modules.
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
  public void setUp() throws Exception
  {
    super.setUp();
    
    // The bean name must match the one defined in the loaded configurations.
    this.service = (LibraryServiceRemote)ctx.getBean("libraryServiceRemote");
  }

  @Override
  public void tearDown() throws Exception
  {
    this.service = null;
    
    super.tearDown();
  }
  
  //=== test methods ===

  public void testGetByWorkspace()
  {
    try
    {
      // Workspace 1 is expected to hold exactly one library in an active phase, since the remote
      // service filters by ACTIVE_PHASES; the checks then cover its fields, its two properties and
      // the attached workspace named PF1.
      RSEntityRemote<List<RSLibrary>> entity = this.service.getByWorkspace("1");
      List<RSLibrary> loadedLibs = entity.getObject();
      assertEquals(1, loadedLibs.size());
      
      RSLibrary loaded = loadedLibs.get(0);
      assertEquals("10", loaded.getID());
      assertEquals("1", loaded.getWorkspace());
      assertTrue(entity.contains(loaded.getWorkspace()));
      assertEquals("PF1", ((RSWorkspace)entity.get(loaded.getWorkspace())).getName());
      assertEquals("LIB1", loaded.getName());
      assertEquals("library number 1", loaded.getDescription());
      assertEquals(2, loaded.getProperties().size());
      
      /* workspace with no libraries */
      entity = this.service.getByWorkspace("3");
      // Workspace 3 has no active-phase libraries, so the list is empty and no workspace is
      // attached.
      loadedLibs = entity.getObject();
      assertEquals(0, loadedLibs.size());
    }
    catch (Throwable t)
    {
      // Any error, a failed assertion included, is caught here, its stack trace printed and then
      // reported through fail with its message.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
}
