/*
 * Integration tests for the library-revision service, run against a Spring context and database
 * fixtures set up by the base class. Each test fetches the service bean in setUp and then checks
 * one operation (create, getByID, getByLibrary, copy, update). Each checks both the result of a
 * valid call and that invalid calls throw RSException. The read, copy and update tests rely on
 * fixture records such as library "10" and revisions "100", "101" and "120". Any unexpected
 * Throwable is printed and turned into a test failure.
 */
package de.welreren.rs.workspace.service.library;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LibraryRevisionServiceTest extends AbstractDBTest {

  /**
   * Spring configuration files for the context, one per module; getSpringConfig hands them to the
   * base class.
   */
  protected String[] springConfig = { "de/welreren/rs/core/spring/core.dev.xml",
                                      "de/welreren/rs/protocol/spring/protocol.xml",
                                      "de/welreren/rs/bin/spring/bin.xml",
                                      "de/welreren/common/lock/spring/lock.xml",
                                      "de/welreren/rs/job/spring/job.xml",
                                      "de/welreren/rs/storage/spring/storage.xml",
                                      "de/welreren/rs/auth/spring/auth.xml",
                                      "de/welreren/rs/workspace/spring/workspace.xml" };

  protected String[] getSpringConfig() {
    return this.springConfig;
  }

  /**
   * Fixture datasets for the test database, one per module, in the same module order as the Spring
   * files; the tests' hard-coded IDs depend on the rows they contain.
   */
  protected List<String> getDBXmls() {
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

  protected LibraryRevisionService service;

  public LibraryRevisionServiceTest() {

  }

  public void setUp() throws Exception {
    // The base setup must run first, because the service is looked up from ctx right after it.
    super.setUp();
    this.service = (LibraryRevisionService)this.ctx.getBean("libraryRevisionService");
  }

  public void tearDown() throws Exception {
    this.service = null;
    super.tearDown();
  }

  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
  // private methods
  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #

  private List<RSResource<?>> createResources() {
    // Builds three unsaved resources, one binary and two variables, so create and update calls get
    // content whose size (3) can be compared afterwards.
    List<RSResource<?>> resources = new ArrayList<RSResource<?>>();
    // Only the name of the File is used, for the resource name "1.pdf"; the file itself is never
    // read.
    File binaryFile = new File("1.pdf");
    RSResource<BinaryResourceContent> binary = new RSResource<BinaryResourceContent>().name(binaryFile.getName());
    BinaryResourceContent binaryContent = new BinaryResourceContent();
    binaryContent.setDataType("PDF");
    // The locator is just a value stored on the content; nothing here checks that it points at
    // real data.
    binaryContent.setDataLocator("999");
    binary.setContent(binaryContent);
    resources.add(binary);
    RSResource<VariableResourceContent> variable = new RSResource<VariableResourceContent>().name("var1");
    variable.setContent(new VariableResourceContent().value("var1-value"));
    resources.add(variable);
    variable = new RSResource<VariableResourceContent>().name("var2");
    variable.setContent(new VariableResourceContent().value("var2-value"));
    resources.add(variable);
    return resources;
  }

  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
  // tests
  // # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #

  // create
  public void testCreate() {
    try {
      RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
      // A caller-supplied ID; the assertion below expects create to ignore it and assign its own.
      revision.setID("xxx");
      revision.setDescriptor("10");
      revision.setVersion("1.1");
      revision.setDescription("desc");
      // Status is set to TEST, but the test expects the created revision to come back as EDIT
      // regardless.
      revision.setStatus(RSRevisionStatus.TEST);
      RSProperties properties = new RSProperties();
      properties.put("x", "y");
      properties.put("a", "b");
      revision.setProperties(properties);
      RSLibraryContent content = new RSLibraryContent();
      // The raw List cast gets the wildcard-typed resource list past generic type checking for
      // setResources.
      content.setResources((List) this.createResources());
      revision.setContent(content);
      RSRevision<RSLibraryContent> created = this.service.create(revision);
      // The service must assign a new ID, so the returned ID may not equal "xxx".
      assertFalse(revision.getID().equals(created.getID()));
      assertEquals(revision.getDescriptor(), created.getDescriptor());
      assertEquals(revision.getVersion(), created.getVersion());
      assertEquals(revision.getDescription(), created.getDescription());
      assertEquals(RSRevisionStatus.EDIT, created.getStatus());
      assertEquals(revision.getProperties().size(), created.getProperties().size());
      assertEquals(revision.getContent().getResources().size(), created.getContent().getResources().size());
      // try to create the same revision again
      try {
        // Submitting the same revision object a second time is expected to be rejected with
        // RSException.
        created = this.service.create(revision);
        fail();
      }
      catch(RSException e) {
        // success
      }
      // try create with library descriptor 20
      revision.setDescriptor("20");
      try {
        created = this.service.create(revision);
        fail();
      }
      catch(RSException e) {
        // success
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
      // Any unexpected exception ends the test as a failure with its message, after printing its
      // stack trace.
      fail(t.getMessage());
    }
  }

  // get by id
  public void testGetByID() {
    try {
      // Fixture revision "100" is expected with two properties and three resources, in the order
      // "1.pdf" then "var1".
      RSRevision<RSLibraryContent> loaded = this.service.getByID("100");
      assertEquals("100", loaded.getID());
      assertEquals("10", loaded.getDescriptor());
      assertEquals("1.0", loaded.getVersion());
      assertEquals("revision description for version 1.0", loaded.getDescription());
      assertEquals(RSRevisionStatus.TEST, loaded.getStatus());
      assertEquals(2, loaded.getProperties().size());
      assertEquals(3, loaded.getContent().getResources().size());
      assertEquals("1.pdf", loaded.getContent().getResources().get(0).getName());
      assertEquals("var1", loaded.getContent().getResources().get(1).getName());
      // non existing ID
      loaded = this.service.getByID("200");
      assertEquals(null, loaded);
    }
    catch(Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  // get by library
  public void testGetByLibrary() {
    try {
      // Library "10" is expected to hold exactly one revision, the fixture revision "100".
      List<RSRevision<RSLibraryContent>> loadedRevs = this.service.getByLibrary("10");
      assertEquals(1, loadedRevs.size());
      // check first revision of returned list
      RSRevision<RSLibraryContent> loaded = loadedRevs.get(0);
      assertEquals("100", loaded.getID());
      assertEquals("10", loaded.getDescriptor());
      assertEquals("1.0", loaded.getVersion());
      assertEquals("revision description for version 1.0", loaded.getDescription());
      assertEquals(RSRevisionStatus.TEST, loaded.getStatus());
      assertEquals(2, loaded.getProperties().size());
      assertEquals(3, loaded.getContent().getResources().size());
      assertEquals("1.pdf", loaded.getContent().getResources().get(0).getName());
      assertEquals("var1", loaded.getContent().getResources().get(1).getName());
      // non existing library-ID
      loadedRevs = this.service.getByLibrary("13");
      assertEquals(0, loadedRevs.size());
    }
    catch(Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  // copy (clone)
  public void testCopy() {
    try {
      // The source revision is loaded first so the copy can be compared against it field by field.
      RSRevision<RSLibraryContent> loaded = this.service.getByID("100");
      // The copy gets its own ID and the new version string; the version is not asserted, but
      // descriptor, description, property count and resource count must match the source.
      RSRevision<RSLibraryContent> created = this.service.copy("100", "mega-version");
      assertFalse("100".equals(created.getID()));
      assertEquals(loaded.getDescriptor(), created.getDescriptor());
      assertEquals(loaded.getDescription(), created.getDescription());
      assertEquals(RSRevisionStatus.EDIT, created.getStatus());
      assertEquals(loaded.getProperties().size(), created.getProperties().size());
      assertEquals(loaded.getContent().getResources().size(), created.getContent().getResources().size());
      // try to copy revision 101
      try {
        // Copying revision "101" is expected to throw RSException.
        created = this.service.copy("101", "mega-version-2");
        fail();
      }
      catch(RSException e) {
        // success
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  // update
  public void testUpdate() {
    try {
      RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
      // Fixture revision "120" is the target; descriptor, version and status are deliberately
      // given new values to check that update ignores them.
      revision.setID("120");
      revision.setDescriptor("xxx");
      revision.setVersion("yyy");
      revision.setDescription("new desc");
      revision.setStatus(RSRevisionStatus.DEPRECATED);
      RSProperties properties = new RSProperties();
      properties.put("xxxxx", "yyyyy");
      properties.put("aaaaa", "bbbbb");
      revision.setProperties(properties);
      RSLibraryContent content = new RSLibraryContent();
      content.setResources((List) this.createResources());
      revision.setContent(content);
      RSRevision<RSLibraryContent> updated = this.service.update(revision);
      assertEquals(revision.getID(), updated.getID());
      // The assertions expect descriptor, version and status to keep their stored values, while
      // description, properties and resources take the new ones.
      assertFalse(revision.getDescriptor().equals(updated.getDescriptor()));
      assertFalse(revision.getVersion().equals(updated.getVersion()));
      assertFalse(revision.getStatus().equals(updated.getStatus()));
      assertEquals(revision.getDescription(), updated.getDescription());
      assertEquals(revision.getProperties().size(), updated.getProperties().size());
      assertEquals(revision.getContent().getResources().size(), updated.getContent().getResources().size());
      // try update with revision-ID 101
      revision.setID("101");
      try {
        // Updating revision "101" is expected to throw RSException.
        updated = this.service.update(revision);
        fail();
      }
      catch(RSException e) {
        // success
      }
      // try update with revision-ID 100
      revision.setID("100");
      try {
        // Updating revision "100" is expected to throw RSException as well.
        updated = this.service.update(revision);
        fail();
      }
      catch(RSException e) {
        // success
      }
    }
    catch(Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
