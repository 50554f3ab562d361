/*
 * Integration tests for the remote production-bundle service. Each test builds a Spring context
 * from the listed configuration files and seeds a database from the listed dataset XMLs. It then
 * fetches the remote service bean and authenticates as user "rs". setUp runs the base setup first,
 * then looks up the bean, then authenticates, since authUser also reads a bean from ctx. Tests
 * read bundles by ID, schema, schema revision and workspace, plus a workspace node tree, and check
 * them against the seeded values; testUpdate writes a bundle and reads it back. Each test catches
 * any Throwable, prints it and fails with its message.
 */
package de.welreren.rs.workspace.service.production;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSHistoryRecord;
import de.welreren.rs.core.api.RSNode;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSProductionBundleStatus;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.production.ProductionBundleServiceRemote;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class ProductionBundleServiceRemoteTest
  extends AbstractDBTest
{

  /**
   * getSpringConfig returns this same array instance, so editing it here changes the context that
   * every test builds.
   */
  protected String springConfig[] = { "de/welreren/rs/core/spring/core.dev.xml",
                                      "de/welreren/rs/protocol/spring/protocol.xml",
                                      "de/welreren/rs/job/spring/job.xml",
                                      "de/welreren/rs/storage/spring/storage.xml",
                                      "de/welreren/rs/auth/spring/auth.xml",
                                      "de/welreren/rs/workspace/spring/workspace.xml" };

  /**
   * Service under test: set in setUp for each test and cleared in tearDown.
   */
  protected ProductionBundleServiceRemote service;

  @Override
  protected String[] getSpringConfig()
  {
    return springConfig;
  }

  @Override
  protected List<String> getDBXmls()
  {
    // The paths are relative: the first five reach into sibling module directories through "../",
    // and the last stays inside this module.
    List<String> xmls = new ArrayList<String>();
    xmls.add("../rs.core/etc/derby/dataset.core.xml");
    xmls.add("../rs.protocol/etc/derby/dataset.protocol.xml");
    xmls.add("../rs.job/etc/derby/dataset.job.xml");
    xmls.add("../rs.storage/etc/derby/dataset.storage.xml");
    xmls.add("../rs.auth/etc/derby/dataset.auth.xml");
    xmls.add("etc/derby/dataset.workspace.xml");
    return xmls;
  }

  /**
   * Authenticates aUser with the name also used as the password. The resulting Authentication goes
   * into the thread's security context, so later service calls run as that user. A
   * BadCredentialsException is wrapped in a checked Exception with the message "bad credentials";
   * any other exception from authenticate passes through unchanged.
   */
  private void authUser(String aUser)
    throws Exception
  {
    // This local variable shadows the field of the same name; the field under test is not touched
    // here.
    AuthenticationService service = (AuthenticationService) ctx.getBean("authenticationService");
    UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(aUser, aUser);
    try {
      SecurityContextHolder.getContext().setAuthentication(service.authenticate(token));
    }
    catch (BadCredentialsException e) {
      throw new Exception("bad credentials", e);
    }
  }

  @Override
  public void setUp()
    throws Exception
  {
    super.setUp();
    service = (ProductionBundleServiceRemote) ctx.getBean("productionBundleServiceRemote");
    // Runs after the bean lookup, so every test calls the service as user "rs".
    this.authUser("rs");
  }

  @Override
  public void tearDown()
    throws Exception
  {
    // Drops the reference before the base teardown runs.
    service = null;
    super.tearDown();
  }

  public void testGetByID()
  {
    try {
      // The expected values below mirror the seeded row for bundle "500"; if the dataset changes,
      // these assertions must change with it.
      RSEntityRemote<RSProductionBundle> entity = service.getByID("500");
      RSProductionBundle bundle = entity.getObject();
      assertEquals(RSProductionBundleStatus.REJECTED, bundle.getStatus());
      assertEquals(1, bundle.getHistory().size());
      assertEquals("UPDATE", ((RSHistoryRecord) bundle.getHistory().get(0)).getAction());
      assertEquals("30", bundle.getSchema());
      assertEquals("300", bundle.getSchemaRevision());
      assertEquals("20", bundle.getTxform());
      assertEquals("200", bundle.getTxformRevision());
      assertEquals(null, bundle.getDataLocator());
      assertEquals(0, bundle.getProperties().size());
    }
    catch (Throwable t) {
      // Catching Throwable also catches assertion failures from inside the try, so they are
      // re-reported through fail with the same message.
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testUpdate()
  {
    try {
      RSEntityRemote<RSProductionBundle> myEntity = service.getByID("500");
      RSProductionBundle myBundle = myEntity.getObject();
      myBundle.setTestMemo("blabla");
      myBundle.setProductionMemo("xxblabla");
      // update records a history entry carrying the second argument as its message; the read-back
      // below expects that entry after the seeded one.
      service.update(myBundle, "blabla-update");

      RSEntityRemote<RSProductionBundle> entity = service.getByID("500");
      RSProductionBundle bundle = entity.getObject();
      assertEquals(RSProductionBundleStatus.REJECTED, bundle.getStatus());
      // History grows from the one seeded UPDATE record to two, with the new record at index 1
      // holding the "blabla-update" message.
      assertEquals(2, bundle.getHistory().size());
      assertEquals("UPDATE", ((RSHistoryRecord) bundle.getHistory().get(0)).getAction());
      assertEquals("blabla-update", ((RSHistoryRecord) bundle.getHistory().get(1)).getMessage());
      assertEquals("blabla", bundle.getTestMemo());
      assertEquals("xxblabla", bundle.getProductionMemo());
      assertEquals("30", bundle.getSchema());
      assertEquals("300", bundle.getSchemaRevision());
      assertEquals("20", bundle.getTxform());
      assertEquals("200", bundle.getTxformRevision());
      assertEquals(null, bundle.getDataLocator());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetBySchema()
  {
    try {
      RSEntityRemote<List<RSProductionBundle>> entity = service.getBySchema("30");
      List<RSProductionBundle> bundles = entity.getObject();
      // Schema "30" is expected to hold 3 bundles, but only the first element's fields are
      // checked.
      assertEquals(3, bundles.size());
      assertEquals(RSProductionBundleStatus.REJECTED, bundles.get(0).getStatus());
      assertEquals("30", bundles.get(0).getSchema());
      assertEquals("300", bundles.get(0).getSchemaRevision());
      assertEquals("20", bundles.get(0).getTxform());
      assertEquals("200", bundles.get(0).getTxformRevision());
      assertEquals(null, bundles.get(0).getDataLocator());
      assertEquals(0, bundles.get(0).getProperties().size());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetBySchemaRevision()
  {
    try {
      RSEntityRemote<List<RSProductionBundle>> entity = service.getBySchemaRevision("300");
      List<RSProductionBundle> bundles = entity.getObject();
      // Revision "300" is expected to yield 2 bundles, and only the first is inspected.
      assertEquals(2, bundles.size());
      assertEquals(RSProductionBundleStatus.REJECTED, bundles.get(0).getStatus());
      assertEquals("30", bundles.get(0).getSchema());
      assertEquals("300", bundles.get(0).getSchemaRevision());
      assertEquals("20", bundles.get(0).getTxform());
      assertEquals("200", bundles.get(0).getTxformRevision());
      assertEquals(null, bundles.get(0).getDataLocator());
      assertEquals(0, bundles.get(0).getProperties().size());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetByWorkspace()
  {
    try {
      RSEntityRemote<List<RSProductionBundle>> entity = service.getByWorkspace("1");
      List<RSProductionBundle> bundles = entity.getObject();
      // Workspace "1" is expected to yield 3 bundles, the same count as schema "30".
      assertEquals(3, bundles.size());
      assertEquals(RSProductionBundleStatus.REJECTED, bundles.get(0).getStatus());
      assertEquals("30", bundles.get(0).getSchema());
      assertEquals("300", bundles.get(0).getSchemaRevision());
      assertEquals("20", bundles.get(0).getTxform());
      assertEquals("200", bundles.get(0).getTxformRevision());
      assertEquals(null, bundles.get(0).getDataLocator());
      assertEquals(0, bundles.get(0).getProperties().size());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

  public void testGetNodeByWorkspace()
  {
    try {
      // Expected tree: a root node with no parent holding workspace PF1, and one child holding
      // SCHEMA1. That child has two children, the first of which holds revision version "1.0".
      RSEntityRemote<RSNode<RSWorkspace>> entity = service.getNodeByWorkspace("1");
      RSNode<RSWorkspace> node = entity.getObject();
      assertEquals(null, node.getParent());
      assertEquals(1, node.getChildren().size());
      // The raw RSNode casts are needed because each child is read back without its generic type.
      assertEquals(2, ((RSNode) node.getChildren().get(0)).getChildren().size());
      assertEquals("PF1", node.getObject().getName());
      assertEquals("SCHEMA1", ((RSSchema) ((RSNode) node.getChildren().get(0)).getObject()).getName());
      assertEquals("1.0", ((RSRevision) ((RSNode) ((RSNode) node.getChildren().get(0)).getChildren().get(0)).getObject()).getVersion());
    }
    catch (Throwable t) {
      t.printStackTrace();
      fail(t.getMessage());
    }
  }

}
