/*
 * End-to-end test that builds a library with one revision holding three resources, then reads both
 * back through the Spring-wired services. testCreate creates the library in workspace 1 and stores
 * a PDF from the runtime folder through a data writer to get a locator. It attaches a binary
 * resource with that locator plus two variable resources, creates the revision, and reloads
 * library and revision by their new IDs. Loaded values are printed, not asserted, so only
 * exceptions make the test fail.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test for complete library creation
 */
public class RSLibraryCompleteTest extends AbstractDBTest
{
  /**
   * When true, every subdirectory of runtime except .svn is deleted before and after each test;
   * plain files stay.
   */
  private static final boolean CLEAN_STORAGE = true; //clean runtime-dir before and after tests
  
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
  
  /**
   * Service beans fetched by name in setUp and released in tearDown.
   */
  protected WorkspaceService workspaceService;
  protected LibraryService libraryService;
  protected LibraryRevisionService libraryRevisionService;
  protected DataWriterFactory dataWriterFactory;
  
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
    this.workspaceService = (WorkspaceService)ctx.getBean( "workspaceService" );
    this.libraryService = (LibraryService)ctx.getBean( "libraryService" );
    this.libraryRevisionService = (LibraryRevisionService)ctx.getBean( "libraryRevisionService" );
    this.dataWriterFactory = (DataWriterFactory)ctx.getBean( "dataWriterFactory" );

    // Runs once the context is up. listFiles returns null when runtime is missing, so that folder
    // must exist. Only directories are removed, which keeps runtime/1.pdf that testCreate reads.
    if( CLEAN_STORAGE ) for( File next: new File("runtime").listFiles() )
    {
      if( next.isDirectory() && !next.getName().equals(".svn") ) Files.delete( next );
    }
  }
  
  public void tearDown() throws Exception
  {
    this.workspaceService = null;
    this.libraryService = null;
    this.libraryRevisionService = null;
    this.dataWriterFactory = null;
    
    super.tearDown();
    
    // Runs after the base teardown and removes storage directories written during the test.
    if( CLEAN_STORAGE ) for( File next: new File("runtime").listFiles() )
    {
      if( next.isDirectory() && !next.getName().equals(".svn") ) Files.delete( next );
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void testCreate()
  {
    try
    {
      // Workspace 1 is expected from the loaded dataset.
      RSWorkspace workSpace = this.workspaceService.getByID("1");
      
      RSLibrary lib = new RSLibrary();
      lib.setWorkspace( workSpace.getID() );
      lib.setName( "demo-dev-lib" );
      lib.setDescription( "I'm demo dev. lib" );
      Map<String,String> props = new HashMap<String,String>();
      props.put("a","a-value");
      props.put("b","b-value");
      lib.setProperties( props );

      // The returned library carries the ID the service assigned; the revision below refers to it
      // as its descriptor.
      RSLibrary createdLib = this.libraryService.create( lib );
      
      RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
      revision.setDescriptor( createdLib.getID() );
      revision.setDescription( "I'm initial revision for demo-dev-lib" );
      revision.setVersion( "1.0" );
      RSLibraryContent content = new RSLibraryContent();
      revision.setContent( content );
      
      List<RSResource<?>> resources = new ArrayList<RSResource<?>>();

      //binary 1
      File binaryFile = new File("runtime/1.pdf" );
      // The writer stores the PDF and returns a locator string, which the binary resource keeps
      // instead of the bytes.
      String dataLocator = this.dataWriterFactory.createWriter( lib ).submit( binaryFile, null );

      // Named after the file, so this resource appears as 1.pdf.
      RSResource<BinaryResourceContent> binary = new RSResource<BinaryResourceContent>().name( binaryFile.getName() );
      BinaryResourceContent binaryContent = new BinaryResourceContent();
      binaryContent.setDataType("PDF");
      binaryContent.setDataLocator( dataLocator );
      binary.setContent( binaryContent );

      resources.add( binary );
      
      //variable 1
      RSResource<VariableResourceContent> variable = new RSResource<VariableResourceContent>().name("var1");
      variable.setContent( new VariableResourceContent().value("var1-value") );
      resources.add( variable );

      //variable 2
      variable = new RSResource<VariableResourceContent>().name("var2");
      variable.setContent( new VariableResourceContent().value("var2-value") );
      resources.add( variable );

      // Casting through the raw List skips the generic check on the resource list; the
      // SuppressWarnings annotation silences the warning.
      content.setResources( (List)resources );

      // The returned revision carries the ID used to load it back below.
      RSRevision<RSLibraryContent> createdRev = this.libraryRevisionService.create( revision );
      
      RSLibrary loadedLib = this.libraryService.getByID( createdLib.getID() );
      System.out.println( loadedLib.getID() );
      
      RSRevision<RSLibraryContent> loadedRev = this.libraryRevisionService.getByID( createdRev.getID() );
      RSLibraryContent loadedContent = loadedRev.getContent();
      // Unchecked double cast back to the wildcard resource list, so a wrong element type would
      // only show once elements are used.
      List<RSResource<?>> loadedResources = (List<RSResource<?>>)(List)loadedContent.getResources();
      // Names are printed with no separator, e.g. 1.pdfvar1var2 if the stored order matches
      // insertion order.
      for( RSResource<?> next: loadedResources ) System.out.print( next.getName() );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      fail( t.getMessage() );
    }
  }
}
