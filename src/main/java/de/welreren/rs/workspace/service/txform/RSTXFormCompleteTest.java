/*
 * Integration test that creates a transaction form in workspace "1" and stores an XDP archive
 * through the data writer. It then saves a first revision with one hand-built page and polls the
 * revision service until content analysis reports ANALYZED, or fails on ERROR. Finally it checks
 * the page and extension-point counts that the analysis stored. setUp looks up the services from
 * the Spring context and clears the runtime directory, and tearDown drops them and clears it
 * again.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.workspace.WorkspaceService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSTXFormCompleteTest extends AbstractDBTest {
  /**
   * When true, setUp and tearDown both delete the subdirectories under runtime, so each run starts
   * without leftover stored data.
   */
  private static final boolean CLEAN_STORAGE = true;

  @Override
  protected String[] getSpringConfig() {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls() {
    List<String> lDBXmls = new ArrayList<String>();
    // Reihenfolge !!! nicht aendern !
    lDBXmls.add("../rs.core/etc/derby/dataset.core.xml");
    lDBXmls.add("../rs.job/etc/derby/dataset.job.xml");
    lDBXmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    lDBXmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    lDBXmls.add("etc/derby/dataset.workspace.xml");
    return lDBXmls;
  }

  /**
   * Spring context files for the same five modules whose datasets getDBXmls lists; getSpringConfig
   * hands this array out unchanged.
   */
  protected String[] springConfig =
      new String[] { "de/welreren/rs/core/spring/core.dev.xml",
          "de/welreren/rs/job/spring/job.xml",
          "de/welreren/rs/storage/spring/storage.xml",
          "de/welreren/rs/auth/spring/auth.xml",
          "de/welreren/rs/workspace/spring/workspace.xml"};

  protected WorkspaceService workspaceService;
  protected TXFormService txformService;
  protected TXFormRevisionService txformRevisionService;
  protected DataWriterFactory dataWriterFactory;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Each service is fetched by bean name from the context; a missing or renamed bean surfaces
    // here as an exception before any test runs.
    workspaceService = (WorkspaceService) ctx.getBean("workspaceService");
    txformService = (TXFormService) ctx.getBean("txformService");
    txformRevisionService =
        (TXFormRevisionService) ctx.getBean("txformRevisionService");
    dataWriterFactory = (DataWriterFactory) ctx.getBean("dataWriterFactory");
    // Only directories other than .svn are deleted; plain files directly in runtime are kept,
    // which is why runtime/testxdp.zip is still there when testCreate submits it.
    if (CLEAN_STORAGE) {
      // Clean runtime ....
      for (File lFile : new File("runtime").listFiles()) {
        if (lFile.isDirectory() && !lFile.getName().equals(".svn")) {
          Files.delete(lFile);
        }
      }
    }
  }

  @Override
  public void tearDown() throws Exception {
    // The service fields are cleared before super.tearDown so the test instance no longer holds
    // the beans once the context is finished.
    workspaceService = null;
    txformService = null;
    txformRevisionService = null;
    dataWriterFactory = null;
    super.tearDown();
    if (CLEAN_STORAGE) {
      // Clean runtime ....
      for (File lFile : new File("runtime").listFiles()) {
        if (lFile.isDirectory() && !lFile.getName().equals(".svn")) {
          Files.delete(lFile);
        }
      }
    }
  }

  public void testCreate() {
    try {
      RSWorkspace lWorkspace = workspaceService.getByID("1");
      RSTXForm lTXForm = new RSTXForm();
      lTXForm.setWorkspace(lWorkspace.getID());
      lTXForm.setName("pf-dev-txform");
      lTXForm.setDescription("I'm welreren dev. txform");
      Map<String, String> lProperties = new HashMap<String, String>();
      lProperties.put("a", "a-value");
      lProperties.put("b", "b-value");
      lTXForm.setProperties(lProperties);
      // create returns the persisted form; its ID, not the unsaved object's, becomes the
      // revision's descriptor below.
      RSTXForm lSavedTXForm = txformService.create(lTXForm);

      RSRevision<RSTXFormContent> lV1 = new RSRevision<RSTXFormContent>();
      lV1.setDescriptor(lSavedTXForm.getID());
      lV1.setDescription("I'm initial revision for pf-dev-txform");
      lV1.setVersion("1.0");
      RSTXFormContent lV1Content = new RSTXFormContent();
      lV1.setContent(lV1Content);
      
      File lXDPFile = new File("runtime/testxdp.zip");
      // The data writer stores the archive for this form and returns a locator string; the content
      // keeps only that locator, not the file.
      String lDataLocator = dataWriterFactory.createWriter(lTXForm).submit(lXDPFile, null);
      lV1Content.setDataLocator(lDataLocator);
      
      RSTXFormPage lTXFormPage1 =
          new RSTXFormPage().name("page1").description("page1 description")
          .width("210mm").height("279mm")
          .addExtensionPoint(new RSExtensionPoint<LayoutAreaExtensionPointContent>()
              .name("extPoint1").description("extPoint1 description")
              .content(new LayoutAreaExtensionPointContent()
                  .x("10mm").y("20mm").width("50mm").height("100mm")));
      lV1Content.addPage(lTXFormPage1);
      
      // The returned revision carries the content status as saved; it is refreshed inside the loop
      // below.
      RSRevision<RSTXFormContent> lV1Saved =
          txformRevisionService.create(lV1);

      // lets wait for analyzed
      while (!RSTXFormContentStatus.ANALYZED.equals(lV1Saved.getContent().getStatus())) {
        System.out.println(lV1Saved.getContent().getStatus());
        if (RSTXFormContentStatus.ERROR.equals(lV1Saved.getContent().getStatus())) {
          fail("txform content analysis ended with status ERROR");
        }
        Thread.sleep(1000l);
        // The revision is reloaded every second because the saved object is not polled in place.
        // There is no time limit: the loop ends once ANALYZED is read, or the test fails on ERROR.
        lV1Saved = txformRevisionService.getByID(lV1Saved.getID());
      }
      // Analysis of the archive replaces the single page added above: four pages are expected, the
      // first with no extension points and the second with two, even though page1 was given one.
      assertEquals(4, lV1Saved.getContent().getTxformPages().size());
      assertEquals(0, ((RSTXFormPage) lV1Saved.getContent().getTxformPages()
          .get(0)).getExtensionPoints().size());
      assertEquals(2, ((RSTXFormPage) lV1Saved.getContent().getTxformPages()
          .get(1)).getExtensionPoints().size());
      
    } catch (Throwable e) {
      e.printStackTrace();
      fail(e.getMessage());
    }
  }
}
