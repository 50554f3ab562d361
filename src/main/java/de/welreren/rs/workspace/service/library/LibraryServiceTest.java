/*
 * Database-backed test for the libraryService bean. Each test starts from a Spring context built
 * from the listed configurations and a database loaded from the listed datasets, both handed to
 * AbstractDBTest through its hooks. setUp fetches the bean after the base setup has created the
 * context, and tearDown drops it before the base teardown. The tests exercise create, getByID,
 * getByWorkspace, delete and update against dataset rows such as library 10 in workspace 1. They
 * expect an RSException for rejected calls.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.library.LibraryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibraryServiceTest extends AbstractDBTest
{
  /**
   * Spring configuration resources, ordered from core modules to the workspace module, returned
   * unchanged by getSpringConfig.
   */
  protected String[] springConfig =
  {
      "de/welreren/rs/core/spring/core.dev.xml",
      "de/welreren/rs/protocol/spring/protocol.xml",
      "de/welreren/rs/bin/spring/bin.xml",
      "de/welreren/common/lock/spring/lock.xml",
      "de/welreren/rs/job/spring/job.xml",
      "de/welreren/rs/storage/spring/storage.xml",
      "de/welreren/rs/auth/spring/auth.xml",
      "de/welreren/rs/workspace/spring/workspace.xml",
  };
  
  protected LibraryService service;
  
  /* (non-Javadoc)
   * @see de.welreren.rs.core.AbstractDBTest#getSpringConfig()
   */
  @Override
  protected String[] getSpringConfig()
  {
    return this.springConfig;
  }

  /* (non-Javadoc)
   * @see de.welreren.rs.core.AbstractDBTest#getDBXmls()
   */
  @Override
  protected List<String> getDBXmls()
  {
    // The paths resolve against the working directory, and all but the last point into sibling
    // module folders, so the tests expect to run from this module's directory.
    List<String> list = new ArrayList<String>();
    list.add("../rs.core/etc/derby/dataset.core.xml");
    list.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    list.add("../rs.bin/etc/derby/dataset.bin.xml");
    list.add("../rs.lock/etc/derby/dataset.lock.xml");
    list.add("../rs.job/etc/derby/dataset.job.xml");
    list.add("../rs.storage/etc/derby/dataset.storage.xml");
    list.add("../rs.auth/etc/derby/dataset.auth.xml");
    list.add("etc/derby/dataset.workspace.xml");
    return list;
  }
  
  public void setUp() throws Exception
  {
    super.setUp();
    // ctx only exists after super.setUp; the cast fails if the bean is not a LibraryService.
    this.service = (LibraryService)ctx.getBean( "libraryService" );
  }
  
  public void tearDown() throws Exception
  {
    // Clearing the reference before the base teardown keeps no service from a closed context
    // between tests.
    this.service = null;
    
    super.tearDown();
  }
  
  public void testCreate()
  {
    try
    {
      RSLibrary lib = new RSLibrary();
      lib.setID("xxx");
      lib.setWorkspace("1");
      lib.setName("xxy");
      lib.setDescription( "desc" );
      Map<String,String> props = new HashMap<String,String>();
      props.put("x","y");
      props.put("a","b");
      lib.setProperties( props );

      // The service assigns its own ID, so the returned ID must differ from the submitted xxx,
      // while workspace, name, description and the two properties come back unchanged.
      RSLibrary hlib = this.service.create( lib );
      assertFalse( lib.getID().equals( hlib.getID() ));
      assertEquals( lib.getWorkspace(), hlib.getWorkspace() );
      assertEquals( lib.getName(), hlib.getName() );
      assertEquals( lib.getDescription(), hlib.getDescription() );
      assertEquals( lib.getProperties().size(), hlib.getProperties().size() );

      //name already exists
      try
      {
        // Creating the same library again must fail; the empty catch accepts any RSException,
        // while a normal return hits fail.
        hlib = this.service.create( lib );
        fail();
      }
      catch( RSException e )
      {};
      
      //wrong workspace
      lib.setWorkspace("3");
      try
      {
        // Workspace 3 must also lead to an RSException.
        hlib = this.service.create( lib );
        fail();
      }
      catch( RSException e )
      {};
    }
    catch( Throwable t )
    {
      // Unexpected throwables land here, including assertion failures from fail calls in the
      // nested blocks, since those are not RSExceptions; the test then fails with their message.
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }
  
  public void testGetByID()
  {
    try
    {
      // ID 10 is expected from the workspace dataset as LIB1 in workspace 1 with two properties.
      RSLibrary hlib = this.service.getByID( "10" );
      assertEquals( "10", hlib.getID() );
      assertEquals( "1", hlib.getWorkspace() );
      assertEquals( "LIB1", hlib.getName() );
      assertEquals( "library number 1", hlib.getDescription() );
      assertEquals( 2, hlib.getProperties().size() );

      // ID 3 is expected to be absent, and getByID must return null for it rather than throw.
      hlib = this.service.getByID( "3" );
      assertEquals( null, hlib );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }

  public void testGetByWorkspace()
  {
    try
    {
      // Workspace 1 is expected to list exactly one library, the same row getByID reads as 10.
      List<RSLibrary> hLibs = this.service.getByWorkspace( "1" );
      assertEquals( 1, hLibs.size() );
      
      RSLibrary hlib = hLibs.get( 0 );
      assertEquals( "10", hlib.getID() );
      assertEquals( "1", hlib.getWorkspace() );
      assertEquals( "LIB1", hlib.getName() );
      assertEquals( "library number 1", hlib.getDescription() );
      assertEquals( 2, hlib.getProperties().size() );

      // Workspace 3 yields an empty list, not null.
      hLibs = this.service.getByWorkspace( "3" );
      assertEquals( 0, hLibs.size() );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }

  public void testDelete()
  {
    try
    {
      // After delete, library 10 must read as null.
      this.service.delete( "10" );
      
      RSLibrary hlib = this.service.getByID( "10" );
      assertEquals( null, hlib );

      //delete unknown
      this.service.delete( "13" );
      // Deleting the unknown ID 13 is expected to return normally, and the ID still reads as null.
      hlib = this.service.getByID( "13" );
      assertEquals( null, hlib );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }

  public void testUpdate()
  {
    try
    {
      RSLibrary lib = new RSLibrary();
      lib.setID("10");
      lib.setWorkspace("1");
      lib.setName("zzy");
      lib.setDescription( "zz desc" );
      Map<String,String> props = new HashMap<String,String>();
      props.put("x","xxx");
      props.put("a","aaa");
      props.put("c","ccc");
      lib.setProperties( props );

      // Library 10 gets a new name, description and three properties; the result must echo all of
      // them, including the property count of three.
      RSLibrary hlib = this.service.update( lib );
      assertEquals( lib.getID(), hlib.getID() );
      assertEquals( lib.getWorkspace(), hlib.getWorkspace() );
      assertEquals( lib.getName(), hlib.getName() );
      assertEquals( lib.getDescription(), hlib.getDescription() );
      assertEquals( lib.getProperties().size(), hlib.getProperties().size() );

      //library doesn't exist
      lib.setID( "13" );
      try
      {
        // ID 13 is unknown, so update must throw.
        hlib = this.service.update( lib );
        fail();
      }
      catch( RSException e )
      {};
      
      //wrong workspace
      lib.setID( "10" );
      // With ID 10 restored, only the change to workspace 3 is meant to cause the rejection.
      lib.setWorkspace("3");
      try
      {
        hlib = this.service.update( lib );
        fail();
      }
      catch( RSException e )
      {};
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }
}
