/*
 * Integration test that loads a Spring context and database datasets, resets the runtime directory
 * from A.zip, and then builds an RW production bundle for a fixed schema, txform and library
 * revision. setUp takes the services from the context and prepares the directory. testBuild adds a
 * rule resource to the schema revision, creates a resource merger from the three kinds of
 * revisions and runs the builder against the runtime directory. tearDown drops the references. Any
 * throwable during the build is printed and turned into a test failure.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleColumnType;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Test for the {@link RWProductionBundleBuilder}
 */
public class RWBuilderTest extends AbstractDBTest {
  private static final boolean CLEAN_RUNTIME = false;
  
  /**
   * These are the Spring configuration files handed to the base class through getSpringConfig.
   * setUp looks up beans in ctx by name, so those bean ids must be defined by this configuration.
   */
  protected String[] springConfig = {
      "de/welreren/rs/core/spring/core.dev.xml",
      "de/welreren/rs/job/spring/job.xml",
      "de/welreren/rs/storage/spring/storage.xml",
      "de/welreren/rs/auth/spring/auth.xml",
      "de/welreren/rs/workspace/spring/workspace.xml"
    };

  /**
   * These services are resolved from the Spring context in setUp and set back to null in tearDown.
   */
  protected RWProductionBundleBuilderFactory rwBuilderFactory;
  protected SchemaService schemaService;
  protected SchemaRevisionService schemaRevisionService;
  protected TXFormService txformService;
  protected TXFormRevisionService txformRevisionService;
  protected LibraryService libraryService;
  protected LibraryRevisionService libraryRevisionService;
  protected ResourceMergerFactory resourceMergerFactory;
  
  /**
   * @see de.welreren.rs.core.AbstractDBTest#getSpringConfig()
   */
  @Override
  protected String[] getSpringConfig() {
    return this.springConfig;
  }

  /**
   * @see de.welreren.rs.core.AbstractDBTest#getDBXmls()
   */
  @Override
  protected List<String> getDBXmls() {
    // The dataset paths are relative, so the test depends on the working directory being this
    // module. The first four reach into sibling modules and the last one is local.
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  /**
   * @see junit.framework.TestCase#setUp()
   */
  @Override
  public void setUp() throws Exception {
    // The base setup must run first because it provides ctx, which the bean lookups below use.
    super.setUp();
    this.rwBuilderFactory = (RWProductionBundleBuilderFactory)this.ctx.getBean("rwBuilderFactory");
    this.schemaService = (SchemaService)this.ctx.getBean("schemaService");
    this.schemaRevisionService = (SchemaRevisionService)this.ctx.getBean("schemaRevisionService");
    this.txformService = (TXFormService)this.ctx.getBean("txformService");
    this.txformRevisionService = (TXFormRevisionService)this.ctx.getBean("txformRevisionService");
    this.libraryService = (LibraryService)this.ctx.getBean("libraryService");
    this.libraryRevisionService = (LibraryRevisionService)this.ctx.getBean("libraryRevisionService");
    this.resourceMergerFactory = (ResourceMergerFactory)this.ctx.getBean("resourceMergerFactory");
    // clean the runtime directory and unpack the base archive into it
    for (File next : new File("runtime").listFiles()) {
      // Only subdirectories are removed, and .svn is kept. Plain files such as A.zip stay in
      // place, which the unzip below needs.
      if (next.isDirectory() && !next.getName().equals(".svn")) {
        Files.delete(next);
      }
    }
    // Unpacking the base archive gives the builder the same starting tree on every run.
    ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
  }

  /**
   * @see junit.framework.TestCase#tearDown()
   */
  @Override
  public void tearDown() throws Exception {
    this.rwBuilderFactory = null;
    this.schemaService = null;
    this.schemaRevisionService = null;
    this.txformService = null;
    this.txformRevisionService = null;
    this.libraryService = null;
    this.libraryRevisionService = null;
    this.resourceMergerFactory = null;
    // The base teardown runs last, after the local references have been dropped.
    super.tearDown();
  }

  @SuppressWarnings("unused")
  public void testBuild() {
    try {
      // These ids refer to records in the loaded datasets: schema 30 with revision 300, txform 20
      // with revision 200, and library 10 with revision 100.
      RSSchema schema = this.schemaService.getByID("30");
      RSRevision<RSSchemaContent> schemaRevision = this.schemaRevisionService.getByID("300");
      
      // Adds a resource named rulex with condition column B (number, from var2), condition column
      // A (string, from var1) and result column R. The first line matches A "*" and B "<1000" and
      // yields var3. The second line has no B cell and yields var4.
      schemaRevision.getContent().addResource(new RSResource<>().
          name("rulex").addProperty("aaa", "bbb").content(new RuleResourceContent().
              addColumn(new RuleConditionColumn().name("B").value("${var2}").type(RuleColumnType.NUMBER)).
              addColumn(new RuleConditionColumn().name("A").value("${var1}").type(RuleColumnType.STRING)).
              addColumn(new RuleResultColumn().name("R")).
              addLine(new RuleLine().addCell(new RuleCell().columnName("A").value("*")).
                  addCell(new RuleCell().columnName("B").value("<1000")).
                  addCell(new RuleCell().columnName("R").value("${var3}"))).
              addLine(new RuleLine().addCell(new RuleCell().columnName("A").value("*")).
                  addCell(new RuleCell().columnName("R").value("${var4}")))));
      RSLibrary library = this.libraryService.getByID("10");
      RSRevision<RSLibraryContent> libraryRevision = this.libraryRevisionService.getByID("100");
      List<RSLibrary> libraries = new ArrayList<RSLibrary>();
      List<RSRevision<RSLibraryContent>> libraryRevisions = new ArrayList<RSRevision<RSLibraryContent>>();
      libraries.add(library);
      libraryRevisions.add(libraryRevision);

      RSTXForm txform = this.txformService.getByID("20");
      RSRevision<RSTXFormContent> txformRevision = this.txformRevisionService.getByID("200");
      // The property is set on the txform revision before the merger and the builder are created
      // from it.
      txformRevision.getProperties().put("XDPFILENAME", "test");
      ResourceMerger resourceMerger = this.resourceMergerFactory.getResourceMerger(schemaRevision, txformRevision, libraryRevisions);

      // The build target is the runtime directory unpacked in setUp. The same library revision
      // list goes to both the merger and the builder.
      RWProductionBundleBuilder builder = this.rwBuilderFactory.getBuilder(new File("runtime"), "1", schema, schemaRevision, libraries, libraryRevisions, txform, txformRevision, resourceMerger);
      builder.build();
      
    } catch (Throwable t) {
      // Catching Throwable here means any error, including one thrown deep in the build, is
      // printed and reported through fail with its message.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }
}
