/*
 * Builds a real RS server with one analysed, accepted, tested and generated bundle for a letter
 * schema. The bundle is reachable through contract 4711 and through the production-bundle link
 * "letter-link", and a binary bundle is zipped from stubs/renderer. Only then is the worker
 * started with the rs.client and bundle-home properties pointing at that server and at fresh
 * folders. Tests schedule processes through run(), which always adds the sample data file, and
 * check the properties the worker reports. The offline case points rs.client.url elsewhere while
 * it runs and restores it in finally, so the other tests still reach the server.
 */
package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;

import de.welreren.rs.server.RunningServer;
import de.welreren.rs.server.api.admin.AdminServiceRemote;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkServiceRemote;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.production.RSChain;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OMS worker fetches production and binary bundles from the running RS server (a generated
 * bundle of the sample package, the stand-in renderer binary bundle) and runs the production
 * environment, against the OMS server stand-in; the second fetch is a cache hit, the stored fetch
 * result answers while the RS server is down.
 */
public class BundleProcessTest extends WorkerEndToEndTest {
  private static RunningServer rs;
  private static RSProductionBundle bundle;

  @BeforeClass
  public static void start() throws Exception {
    // The server's files live under the class's temporary folder and go away with it.
    rs = new RunningServer(tmp, "rs-bundles");
    rs.login("admin", "admin");
    String workspace = rs.workspace("forms");
    // The package under src/test/resources/rs-package is zipped and analysed, and the result is
    // quick-accepted so the tested and generated steps below can use its ID.
    RSRevision<RSTXFormContent> txform = RSChain.analysed(rs, workspace,
        RunningServer.zip(new File("src/test/resources/rs-package"), new File(tmp.getRoot(), "letter.zip")));
    rs.proxy(de.welreren.rs.workspace.api.txform.TXFormRevisionServiceRemote.class, "TXFormRevisionServiceRemote").quickAccept(txform.getID());
    RSSchema schema = rs.schema(workspace, "letter", "letters");
    bundle = RSChain.generated(rs, RSChain.tested(rs, schema, "1", txform.getID()));
    // The contract ties number 4711 to the schema and bundle; the runs that pass oms.contract=4711
    // resolve through it.
    RSDocxworldLink contract = new RSDocxworldLink();
    contract.setContract("4711");
    contract.setSchema(schema.getID());
    contract.setBundle(bundle.getID());
    rs.proxy(DocxworldLinkServiceRemote.class, "DocxworldLinkServiceRemote").create(contract);
    // The link name is what run-production-link finds through oms.link.
    RSProductionBundleLink link = new RSProductionBundleLink();
    link.setName("letter-link");
    link.setSchema(schema.getID());
    link.setBundle(bundle.getID());
    rs.proxy(ProductionBundleLinkServiceRemote.class, "ProductionBundleLinkServiceRemote").create(link);
    rs.proxy(AdminServiceRemote.class, "AdminServiceRemote").createBinaryBundle(
        rs.upload(RunningServer.zip(new File("stubs/renderer"), new File(tmp.getRoot(), "renderer.zip"))));

    // These properties, like the server URL, are set before startServerAndWorker so the worker
    // starts with them.
    System.setProperty("rs.client.url", rs.url);
    System.setProperty("rs.client.work-dir", tmp.newFolder("rs-client-work").getAbsolutePath());
    System.setProperty("eoms.bundles.home", tmp.newFolder("bundles").getAbsolutePath());
    startServerAndWorker("remote");
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  /**
   * Every run carries the absolute path of the sample XML as oms.input-file, whatever the process
   * is.
   */
  private static Process run(String aProcess, String aKey, String aValue) throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", aProcess);
    properties.put(aKey, aValue);
    properties.put("oms.input-file", new File("src/test/resources/rs-package/data/sample.xml").getAbsolutePath());
    return runToEnd(properties, 60000);
  }

  @Test
  public void aBundleIsFetchedByContractThenFromTheCacheAndFromTheOfflineStore() throws Exception {
    // The expected value is the fetch kind, the bundle ID, the schema name and the version "1"
    // given to RSChain.tested in setup.
    Process first = run("fetch-bundle", "oms.contract", "4711");
    assertEquals(first.getProperties().toString(), "fetched " + bundle.getID() + " letter 1", first.getProperties().get("eoms.process.production-bundle"));
    Process second = run("fetch-bundle", "oms.contract", "4711");
    assertEquals("cache-hit " + bundle.getID() + " letter 1", second.getProperties().get("eoms.process.production-bundle"));
    // A loopback address on port 1 is expected to refuse connections, so this fetch cannot reach
    // RS and has to be answered from the stored fetch result.
    System.setProperty("rs.client.url", "http://127.0.0.1:1/rs");
    try {
      Process offline = run("fetch-bundle", "oms.contract", "4711");
      assertEquals(offline.getProperties().toString(), "done", offline.getProperties().get("eoms.process.message"));
      assertTrue(String.valueOf(offline.getProperties().get("eoms.process.production-bundle")).contains(bundle.getID()));
    } finally {
      // Restored in finally so a failed assertion does not leave later tests pointing at the dead
      // address.
      System.setProperty("rs.client.url", rs.url);
    }
  }

  @Test
  public void theProductionEnvironmentRunsByContractAndByLinkName() throws Exception {
    // Each row is {process, property key, value}: the production environment once by contract and
    // once by link name.
    for (String[] run : new String[][] {{"run-production", "oms.contract", "4711"}, {"run-production-link", "oms.link", "letter-link"}}) {
      Process process = run(run[0], run[1], run[2]);
      // The process name leads the failure message, so it is clear which of the two rows failed.
      assertEquals(run[0] + ": " + process.getProperties(), "done", process.getProperties().get("eoms.process.message"));
      assertTrue(String.valueOf(process.getProperties().get("eoms.process.output.all")).contains("preview.pdf"));
    }
  }

  @Test
  public void anUnknownContractEndsWithTheError() throws Exception {
    // No contract 999 was created in setup.
    Process process = run("run-production", "oms.contract", "999");
    assertTrue(String.valueOf(process.getProperties().get("eoms.process.message")).contains("can't fetch production-environment"));
  }
}
