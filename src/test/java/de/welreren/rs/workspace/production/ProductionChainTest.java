/*
 * Runs the whole production chain against one server that is started once for the class.
 * buildTheChain uploads and analyses a package, quick-accepts its TX form revision, creates schema
 * revision "1" in TEST on it and waits for the bundle the server generates. The static fields keep
 * that chain so every test reads the same revisions and bundle. JUnit runs the tests in no fixed
 * order, and bundlesAreSetProductiveNowAndScheduled changes the shared bundle's status on the
 * server. Before each test the admin login is put back into the Spring Security context.
 */
package de.welreren.rs.workspace.production;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.welreren.rs.client.admin.AdminClient;
import de.welreren.rs.client.admin.AdminClientContext;
import de.welreren.rs.server.RunningServer;
import de.welreren.rs.server.api.admin.AdminServiceRemote;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreviewStatus;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkServiceRemote;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewServiceRemote;
import de.welreren.rs.workspace.api.production.ProductionBundleServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionServiceRemote;
import de.welreren.rs.workspace.service.production.ProductionBundleDAO;
import de.welreren.rs.workspace.service.production.ProductionBundleDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.Option;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The server's own workers against the running RS server: a TX form package (test data
 * rs-package) uploaded and analysed, a schema revision switched to TEST and its production bundle
 * generated, downloaded by the admin client and set productive, now and scheduled; a preview run
 * by the stand-in renderer binary bundle (stubs/renderer); a package with a broken XDP.
 */
public class ProductionChainTest {
  /**
   * JUnit creates this folder before buildTheChain and deletes it after stop, so the server data,
   * the archives, the client work directory and the fetched bundles all live only for one class
   * run.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Started in buildTheChain and stopped in stop. Every helper call and remote proxy in the class
   * goes through it.
   */
  private static RunningServer rs;
  /**
   * Authentication returned by the admin login, set again by asAdmin before each test.
   */
  private static Authentication admin;
  private static String workspace;
  /**
   * Result of the analysis wait, which may have ended in ERROR or timed out;
   * theTXFormPackageIsAnalysed checks which.
   */
  private static RSRevision<RSTXFormContent> txformRevision;
  private static RSRevision<RSSchemaContent> schemaRevision;
  /**
   * First bundle found for schema revision "1" whose status has reached GENERATED or a later
   * status.
   */
  private static RSProductionBundle bundle;

  /**
   * Writes the archive into the class's temporary root under aName, so letter.zip, broken.zip and
   * renderer.zip sit side by side.
   */
  static File zip(File aDir, String aName) throws Exception {
    return RunningServer.zip(aDir, new File(tmp.getRoot(), aName));
  }

  /**
   * Returns the server's reference to the uploaded file, which callers pass on as a data locator
   * or bundle source.
   */
  static String upload(File aFile) throws Exception {
    return rs.upload(aFile);
  }

  /**
   * Returns the response body for a server path as a String, which the preview test compares with
   * file contents and log text.
   */
  static String download(String aPath) throws Exception {
    return rs.download(aPath);
  }

  @BeforeClass
  public static void buildTheChain() throws Exception {
    rs = new RunningServer(tmp, "rs-production");
    admin = rs.login("admin", "admin");
    workspace = rs.workspace("forms");
    // RSChain.analysed returns on ANALYZED or ERROR and also when its polling runs out, so this
    // line does not fail on a broken package.
    txformRevision = RSChain.analysed(rs, workspace, zip(new File("src/test/resources/rs-package"), "letter.zip"));
    // The TX form revision is quick-accepted before the schema revision below refers to it by ID.
    rs.proxy(TXFormRevisionServiceRemote.class, "TXFormRevisionServiceRemote").quickAccept(txformRevision.getID());
    RSSchema schema = rs.schema(workspace, "letter", "letters");
    schemaRevision = RSChain.tested(rs, schema, "1", txformRevision.getID());
    // If no bundle reaches GENERATED within the polling limit, the AssertionError here fails the
    // whole class before any test runs.
    bundle = RSChain.generated(rs, schemaRevision);
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  @Before
  public void asAdmin() {
    SecurityContextHolder.getContext().setAuthentication(admin);
  }

  @Test
  public void theTXFormPackageIsAnalysed() {
    // The expected name, page count and font count come from the package in
    // src/test/resources/rs-package.
    assertEquals(RSTXFormContentStatus.ANALYZED, txformRevision.getContent().getStatus());
    assertEquals("letter", txformRevision.getProperty("XDP:FORMNAME"));
    assertEquals(1, txformRevision.getContent().getTxformPages().size());
    assertEquals(2, txformRevision.getContent().getFonts().size());
  }

  @Test
  public void aPackageWithABrokenXDPEndsInError() throws Exception {
    // Builds a package with the same layout as rs-package: its configuration file is copied, and
    // its XDP is replaced.
    File broken = tmp.newFolder("broken");
    new File(broken, "etc").mkdirs();
    new File(broken, "form").mkdirs();
    Files.copy(new File("src/test/resources/rs-package/etc/rs_package_configuration.xml").toPath(), new File(broken, "etc/rs_package_configuration.xml").toPath());
    // The XDP stops after an opening template element and is never closed, so it is not
    // well-formed XML.
    Files.write(new File(broken, "form/letter.xdp").toPath(), "<xdp:xdp xmlns:xdp=\"urn:test:xdp\"><template>".getBytes(StandardCharsets.UTF_8));
    // analysed also returns on ERROR, which lets this test assert the error status and its message
    // instead of timing out.
    RSRevision<RSTXFormContent> revision = RSChain.analysed(rs, workspace, zip(broken, "broken.zip"));
    assertEquals(RSTXFormContentStatus.ERROR, revision.getContent().getStatus());
    assertNotNull(revision.getContent().getStatusMessage());
  }

  @Test
  public void theBundleIsGeneratedAndTheAdminClientDownloadsIt() throws Exception {
    assertEquals(RSProductionBundleStatus.GENERATED, bundle.getStatus());
    RSDocxworldLink contract = new RSDocxworldLink();
    contract.setContract("815");
    contract.setSchema(bundle.getSchema());
    contract.setBundle(bundle.getID());
    rs.proxy(DocxworldLinkServiceRemote.class, "DocxworldLinkServiceRemote").create(contract);
    RSProductionBundleLink link = new RSProductionBundleLink();
    link.setName("letter-test");
    link.setSchema(bundle.getSchema());
    link.setBundle(bundle.getID());
    rs.proxy(ProductionBundleLinkServiceRemote.class, "ProductionBundleLinkServiceRemote").create(link);

    // The client URL and work directory go in as system properties before the client context is
    // built from the three XML files.
    System.setProperty("rs.client.url", rs.url);
    System.setProperty("rs.client.work-dir", tmp.newFolder("client-work").getAbsolutePath());
    ClassPathXmlApplicationContext client = new ClassPathXmlApplicationContext("de/welreren/rs/client/spring/client.xml",
        "de/welreren/rs/client/spring/properties.xml", "de/welreren/rs/client/spring/admin-client.credentials-auth.xml");
    try {
      AdminClientContext commands = (AdminClientContext) client.getBean("adminClientContext");
      ((AdminClient) client.getBean("adminClient")).authenticate();
      File bundles = tmp.newFolder("bundles");
      // All four target directories exist before the commands write into them.
      for (String kind : new String[] {"by-id", "by-contract", "by-link", "tx"}) {
        new File(bundles, kind).mkdirs();
      }
      // Each row holds an option name followed by its two values, a target directory and a key.
      // The first three rows reach the same bundle through its ID, contract "815" and link
      // "letter-test".
      String[][] runs = {{"-fetchProductionBundleID", bundles.getPath() + "/by-id", bundle.getID()},
          {"-fetchProductionBundleDW", bundles.getPath() + "/by-contract", "815"},
          {"-fetchProductionBundleLink", bundles.getPath() + "/by-link", "letter-test"},
          {"-fetchTXData", bundles.getPath() + "/tx", txformRevision.getID()}};
      for (String[] run : runs) {
        // selectOption picks the option the row's arguments match, and that option's name chooses
        // the command that receives the directory and the key.
        Option selected = commands.selectOption(commands.buildOptions(), run);
        commands.getCommand(selected.getOpt()).processCMD(selected.getValues());
      }
      for (String kind : new String[] {"by-id", "by-contract", "by-link"}) {
        // Each bundle fetch writes into a folder named after the bundle ID, so all three routes
        // must produce the same schema.xml path.
        assertTrue(kind, new File(bundles, kind + "/" + bundle.getID() + "/rs/schema.xml").isFile());
      }
      // The TX data arrives in package layout, and this is checked through its configuration file.
      assertTrue(new File(bundles, "tx/etc/rs_package_configuration.xml").isFile());
    } finally {
      // Closing the context in finally releases the client even when a fetch or an assertion
      // fails.
      client.close();
    }
  }

  @Test
  public void bundlesAreSetProductiveNowAndScheduled() throws Exception {
    ProductionBundleServiceRemote bundles = rs.proxy(ProductionBundleServiceRemote.class, "ProductionBundleServiceRemote");
    SchemaRevisionServiceRemote revisions = rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote");
    // Copy "2" of the first schema revision is set to TEST, which gives a second bundle for the
    // scheduled case.
    RSRevision<RSSchemaContent> second = revisions.copy(schemaRevision.getID(), "2").getObject();
    RSProductionBundle later = RSChain.generated(rs, revisions.setRevisionStatus(second.getID(), RSRevisionStatus.TEST).getObject());

    // Both bundles pass through TEST and then ACCEPTED before either of them is made productive.
    for (RSProductionBundle next : new RSProductionBundle[] {bundle, later}) {
      bundles.setStatus(next.getID(), RSProductionBundleStatus.TEST, "tested");
      bundles.setStatus(next.getID(), RSProductionBundleStatus.ACCEPTED, "accepted");
    }
    assertEquals(RSProductionBundleStatus.PRODUCTION, bundles.setProductive(bundle.getID(), "now").getObject().getStatus());
    // The bundle made productive must also be found through the productive DAO bean inside the
    // server.
    assertNotNull(((ProductionBundleDAO) rs.services().getBean("productionBundleProductiveDAO")).selectByID(bundle.getID()));
    List<String> listed = new ArrayList<String>();
    for (RSProductionBundle next : bundles.getBySchema(bundle.getSchema()).getObject()) {
      listed.add(next.getID());
    }
    // Listing by schema must show the productive bundle exactly once, with frequency 1. The
    // message prints the listed IDs when this fails.
    assertEquals(listed.toString(), 1, Collections.frequency(listed, bundle.getID()));
    // The switch is scheduled 1000 ms ahead. The 1500 ms sleep puts the run after that time with
    // 500 ms to spare.
    bundles.setProductiveScheduler(later.getID(), new Date(System.currentTimeMillis() + 1000), "scheduled");
    Thread.sleep(1500);
    ((ProductionBundleDispatcher) rs.services().getBean("productionBundleDispatcher")).run();
    assertEquals(RSProductionBundleStatus.PRODUCTION, bundles.getByID(later.getID()).getObject().getStatus());
  }

  @Test
  public void aPreviewIsRenderedByThePlatformBinaryBundle() throws Exception {
    // The renderer directory is zipped, uploaded and registered as a binary bundle before the
    // preview that needs it is created.
    rs.proxy(AdminServiceRemote.class, "AdminServiceRemote").createBinaryBundle(upload(zip(new File("stubs/renderer"), "renderer.zip")));
    SchemaRevisionPreviewServiceRemote previews = rs.proxy(SchemaRevisionPreviewServiceRemote.class, "SchemaRevisionPreviewServiceRemote");
    RSSchemaRevisionPreview preview = previews.createSchemaRevisionPreview(schemaRevision.getID(), "sample").getObject();
    // Polls while the preview is GENERATING, at most 60 times 500 ms, which is about 30 seconds.
    // After that the assertion below decides.
    for (int i = 0; i < 60 && preview.getStatus() == RSSchemaRevisionPreviewStatus.GENERATING; i++) {
      Thread.sleep(500);
      preview = previews.getByID(preview.getID()).getObject();
    }
    assertEquals(RSSchemaRevisionPreviewStatus.READY, preview.getStatus());
    // The result is fetched by the key in the preview's PREVIEW-DATA property. It must equal
    // sample.xml from the package, read as UTF-8.
    String result = download("/data/download-preview?preview=" + preview.getID() + "&result=" + preview.getProperty("PREVIEW-DATA"));
    assertEquals(new String(Files.readAllBytes(new File("src/test/resources/rs-package/data/sample.xml").toPath()), StandardCharsets.UTF_8), result);
    String logs = "";
    // The three log downloads are joined, so "rendered" may appear in any one of them.
    for (String key : new String[] {"LOG-DATA", "LOG-DATA-1", "LOG-DATA-2"}) {
      logs += download("/data/download-preview?preview=" + preview.getID() + "&log=" + preview.getProperty(key));
    }
    assertTrue(logs, logs.contains("rendered"));
  }
}
