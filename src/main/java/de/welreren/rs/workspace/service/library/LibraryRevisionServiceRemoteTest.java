/*
 * Integration test that starts a Spring context from the listed configurations, loads the listed
 * Derby datasets, and fetches the remote library-revision service bean before each test.
 * testGetByLibrary expects library "10" to have exactly one revision. The entity returned with it
 * must also resolve that revision's library and its first binary resource's storage item. An
 * unknown library id must give an empty list.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.LibraryRevisionServiceRemote;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;

import java.util.ArrayList;
import java.util.List;

public class LibraryRevisionServiceRemoteTest extends AbstractDBTest {

  /**
   * Spring configuration files handed to the base class through getSpringConfig.
   */
  protected String[] springConfig = { "de/welreren/rs/core/spring/core.dev.xml",
              "de/welreren/rs/protocol/spring/protocol.xml",
              "de/welreren/rs/bin/spring/bin.xml",   
              "de/welreren/common/lock/spring/lock.xml",
              "de/welreren/rs/job/spring/job.xml",
              "de/welreren/rs/storage/spring/storage.xml",
              "de/welreren/rs/auth/spring/auth.xml",
              "de/welreren/rs/workspace/spring/workspace.xml" };

  protected LibraryRevisionServiceRemote service;
  
  @Override
  protected String[] getSpringConfig() {
    return this.springConfig;
  }

  @Override
  protected List<String> getDBXmls() {
    // Paths are relative to the working directory: the first seven point at dataset files of
    // sibling modules, the last at this module's own workspace dataset.
    List<String> xmls = new ArrayList<String>();
    xmls.add( "../rs.core/etc/derby/dataset.core.xml" );
    xmls.add( "../rs.protocol/etc/derby/dataset.protocol.xml" );
    xmls.add( "../rs.bin/etc/derby/dataset.bin.xml" );
    xmls.add( "../rs.lock/etc/derby/dataset.lock.xml" );
    xmls.add( "../rs.job/etc/derby/dataset.job.xml" );
    xmls.add( "../rs.storage/etc/derby/dataset.storage.xml" );
    xmls.add( "../rs.auth/etc/derby/dataset.auth.xml" );
    xmls.add( "etc/derby/dataset.workspace.xml" );
    return xmls;
  }
  
  @Override
  public void setUp() throws Exception {
    super.setUp();
    // super.setUp must run first because it builds ctx, which is read here.
    this.service = (LibraryRevisionServiceRemote) this.ctx.getBean( "libraryRevisionServiceRemote" );
  }
  
  @Override
  public void tearDown() throws Exception {
    // The service reference is dropped before the base class tears the context down.
    this.service = null;
    super.tearDown();
  }

  public void testGetByLibrary() {
    
    try {
      RSEntityRemote<List<RSRevision<RSLibraryContent>>> entity = this.service.getByLibrary( "10" );
      List<RSRevision<RSLibraryContent>> revisions = entity.getObject();
      assertEquals( 1, revisions.size() );
      RSRevision<RSLibraryContent> loaded= revisions.get( 0 );
      assertEquals( "100", loaded.getID() );
      assertEquals( "10", loaded.getDescriptor() );
      // Besides the revision list, the entity carries related objects keyed by id; a revision's
      // descriptor is its library id and serves as that key.
      assertTrue( entity.contains( loaded.getDescriptor() ) );      
      RSLibrary library = (RSLibrary) entity.get( loaded.getDescriptor() );
      assertEquals( "LIB1", library.getName() );
      assertEquals( 2, library.getProperties().size() );
      
      List<RSResource<BinaryResourceContent>> binaryResources = loaded.getContent().getBinaryResources();
      assertEquals( "999", binaryResources.get( 0 ).getContent().getDataLocator() );
      // A binary resource's data locator ("999" here) is the key under which the entity holds the
      // matching storage item.
      StorageItem item = (StorageItem) entity.get( binaryResources.get( 0 ).getContent().getDataLocator() );
      assertEquals( "A", item.getBucket() );
      
      // An unknown library yields an empty list rather than an exception.
      entity = this.service.getByLibrary( "777" );
      revisions = entity.getObject();
      assertEquals( 0, revisions.size() );
    }
    catch( Throwable t ) {
      // Any Throwable, including assertion errors from above, ends up as a plain test failure
      // carrying its message.
      t.printStackTrace();
      fail( t.getMessage() );
    }
    
  }
  
}
