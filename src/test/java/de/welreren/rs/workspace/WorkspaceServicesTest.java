/*
 * Exercises the workspace services as remote clients see them, on one server per class with Derby
 * database rs-workspace. start logs in as admin and creates the workspace letters, three active
 * users with password secret1 and one font. Of the users, only editor joins the workspace, as
 * workspace admin. Before every test the thread logs in as editor again. Tests switch users with
 * rs.login between calls on the same proxies, and each refusal is asserted as an RSException from
 * a call made under the wrong user.
 */
package de.welreren.rs.workspace;

import static de.welreren.rs.server.RunningServer.revision;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserServiceRemote;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.protocol.api.RSProtocolRecord;
import de.welreren.rs.protocol.api.protocol.ProtocolReader;
import de.welreren.rs.server.RunningServer;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.workspace.api.RSDocxworldLink;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSMaterialDimension;
import de.welreren.rs.workspace.api.RSMaterialWeight;
import de.welreren.rs.workspace.api.RSPhysicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSProductionBundleLink;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSRevisionStatus;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceACL;
import de.welreren.rs.workspace.api.RSWorkspaceFont;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkProvider;
import de.welreren.rs.workspace.api.docxworld.DocxworldLinkServiceRemote;
import de.welreren.rs.workspace.api.font.FontServiceRemote;
import de.welreren.rs.workspace.api.library.LibraryRevisionServiceRemote;
import de.welreren.rs.workspace.api.library.LibraryServiceRemote;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkProvider;
import de.welreren.rs.workspace.api.link.ProductionBundleLinkServiceRemote;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialServiceRemote;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;
import de.welreren.rs.workspace.api.schema.SchemaServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceACLServiceRemote;
import de.welreren.rs.workspace.api.workspace.WorkspaceServiceRemote;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.service.io.resource.ResourcesExporterFactory;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.core.Authentication;

/**
 * The workspace jobs of the Flex front ends through the *ServiceRemote beans over HttpInvoker,
 * against the running RS server, logged in as a workspace admin ("editor") who is no system
 * admin; refusals for a user without workspace ACL and for a second user on a locked revision.
 */
public class WorkspaceServicesTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static RunningServer rs;
  private static AdminService admin;
  private static String workspace;
  private static SchemaServiceRemote schemas;
  private static SchemaRevisionServiceRemote revisions;

  /**
   * Creates a user with password secret1, then sets ACTIVE in a second call on the object
   * createUser returned; both calls go through the admin service, so admin is logged in whenever
   * this runs.
   */
  private static RSUser user(String aEmail) throws RSException {
    RSUser user = new RSUser();
    user.setEmail(aEmail);
    user.setPassword("secret1");
    user.setFirstName("F");
    user.setLastName("L");
    user = admin.createUser(user);
    user.setStatus(RSUserStatus.ACTIVE);
    return admin.updateStandardUser(user);
  }

  @BeforeClass
  public static void start() throws Exception {
    rs = new RunningServer(tmp, "rs-workspace");
    rs.login("admin", "admin");
    admin = rs.proxy(AdminService.class, "AdminService");
    // The workspace shared by all tests; every field set in start is read by the tests.
    workspace = rs.workspace("letters");
    // true makes editor a workspace admin. The other two users stay outside letters, except
    // outsider while the lock test adds him for a time.
    admin.addUserToWorkspace(user("editor@example.org").getID(), workspace, true);
    user("outsider@example.org");
    user("stranger@example.org");
    RSWorkspaceFont font = new RSWorkspaceFont();
    font.setName("Serif");
    font.setWorkspace(workspace);
    // The single font that fontsOfAWorkspace counts.
    admin.createFont(font);
    // Built once and reused; the user they act for changes with each rs.login.
    schemas = rs.proxy(SchemaServiceRemote.class, "SchemaServiceRemote");
    revisions = rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote");
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  @Before
  public void asEditor() throws Exception {
    // Each test starts as editor, whatever user the previous test left logged in.
    rs.login("editor@example.org", "secret1");
  }

  private static RSSchema schema(String aName) throws RSException {
    return rs.schema(workspace, aName, null);
  }

  @Test
  public void aUserReadsHimselfAndChangesHisPassword() throws Exception {
    rs.login("outsider@example.org", "secret1");
    UserServiceRemote users = rs.proxy(UserServiceRemote.class, "UserServiceRemote");
    assertEquals("outsider@example.org", users.getByAuthentication().getObject().getEmail());
    // Changed and changed back, because other tests log in as outsider with secret1; the log-in in
    // between proves the change.
    users.changePassword("outsider@example.org", "secret1", "secret2");
    rs.login("outsider@example.org", "secret2");
    users.changePassword("outsider@example.org", "secret2", "secret1");
  }

  @Test
  public void workspaceMembershipAndItsACL() throws Exception {
    assertEquals(workspace, rs.proxy(WorkspaceServiceRemote.class, "WorkspaceServiceRemote")
        .getWorkspaceUser("editor@example.org").getObject().getWorkspaces().get(0).getID());
    WorkspaceACLServiceRemote acls = rs.proxy(WorkspaceACLServiceRemote.class, "WorkspaceACLServiceRemote");
    RSWorkspaceACL acl = acls.getByWorkspace(workspace).getObject();
    // Only editor was added in start, hence one user; an unchanged update must return the same
    // list.
    assertEquals(1, acl.getUsers().size());
    assertEquals(acl.getUsers(), acls.update(acl).getObject().getUsers());
    RSSchema schema = schema("graph");
    // The usage graph and navigation structure are fetched through the admin service as admin.
    rs.login("admin", "admin");
    assertNotNull(admin.getUsageGraphByID(schema.getID()));
    assertNotNull(admin.getNavigationStructure(workspace));
  }

  @Test
  public void schemasAndRevisionsAreEditedCopiedAndSwitched() throws Exception {
    RSSchema schema = schema("invoice");
    schema.setDescription("monthly");
    assertEquals("monthly", schemas.update(schema).getObject().getDescription());
    RSRevision<RSSchemaContent> revision = revisions.create(revision(schema, "1")).getObject();
    assertEquals(RSRevisionStatus.EDIT, revision.getStatus());
    // The copy gets version 2 and stays beside the original, so the schema ends with two
    // revisions.
    assertEquals("2", revisions.copy(revision.getID(), "2").getObject().getVersion());
    assertEquals(RSLifecyclePhase.INACTIVE, revisions.deactivate(revision.getID()).getObject().getPhase());
    assertEquals(RSLifecyclePhase.ACTIVE, revisions.activate(revision.getID()).getObject().getPhase());
    assertEquals(2, revisions.getBySchema(schema.getID()).getObject().size());

    // stranger has no ACL on letters, so reading the revision by ID must fail.
    rs.login("stranger@example.org", "secret1");
    try {
      revisions.getByID(revision.getID());
      fail("a user without ACL on the workspace is refused");
    } catch (RSException expected) {
    }
  }

  @Test
  public void aFailedCreateAndTestLeavesNoRevision() throws Exception {
    RSSchema schema = schema("rolled-back");
    try {
      // The revision has empty content and cannot go to TEST; afterwards the schema must hold no
      // revision at all, so the create does not outlive the failed test.
      revisions.createAndTest(revision(schema, "0"));
      fail("a revision without TX form does not go to TEST");
    } catch (RSException expected) {
    }
    assertTrue(revisions.getBySchema(schema.getID()).getObject().isEmpty());
  }

  @Test
  public void locksGuardARevisionAndDieWithTheToken() throws Exception {
    RSSchema schema = schema("reminder");
    // The returned revision carries exactly one lock, held by editor; protract and check take that
    // same list.
    RSRevision<RSSchemaContent> locked = revisions.createAndLock(revision(schema, "1"), 10000, 1000).getObject();
    List<String> locks = locked.getLocks();
    assertEquals(1, locks.size());
    revisions.protractLocks(locked.getID(), locks);
    revisions.checkLocks(locked.getID(), locks);
    assertEquals(Collections.singletonList("editor@example.org"), revisions.getLocksOwners(locked.getID()).getObject());

    // Keeps editor's authentication so it can be restored later with the same token; a fresh login
    // would give a new token, while the locks are tested as belonging to this one.
    Authentication editor = org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
    rs.login("admin", "admin");
    // outsider joins letters only for this check, as an ordinary member (false), so the refusal
    // comes from the lock and not from missing membership. The finally block removes him again as
    // admin even when the assertion fails.
    admin.addUserToWorkspace(admin.getStandardUserByEmail("outsider@example.org").getID(), workspace, false);
    rs.login("outsider@example.org", "secret1");
    try {
      RSRevision<RSSchemaContent> other = revisions.getByID(locked.getID()).getObject();
      other.setDescription("other");
      revisions.update(other);
      fail("a second user cannot update a locked revision");
    } catch (RSException expected) {
    } finally {
      rs.login("admin", "admin");
      admin.removeUserFromWorkspace(admin.getStandardUserByEmail("outsider@example.org").getID(), workspace);
    }

    // Restores the editor token that holds the locks, so the lock owner does the release.
    org.springframework.security.core.context.SecurityContextHolder.getContext().setAuthentication(editor);
    revisions.releaseLocks(locked.getID(), locks);
    assertTrue(revisions.getLocksOwners(locked.getID()).getObject().isEmpty());
    // relock returns a new lock list, which is released at once so that updateAndLock below can
    // take a fresh single lock.
    List<String> relocked = revisions.relock(revisions.getByID(locked.getID()).getObject()).getObject().getLocks();
    revisions.releaseLocks(locked.getID(), relocked);
    RSRevision<RSSchemaContent> edited = revisions.getByID(locked.getID()).getObject();
    edited.setDescription("edited");
    assertEquals(1, revisions.updateAndLock(edited, 10000, 1000).getObject().getLocks().size());

    // Ends the editor token; its remaining lock must then disappear without a release call.
    rs.proxy(AuthenticationService.class, "AuthenticationService").unauthenticate(((RSAuthenticationToken) editor).getToken());
    rs.login("editor@example.org", "secret1");
    // Polls every 200 ms for up to 20 seconds, since the locks may go some time after the token
    // ends; the assertion after the loop decides.
    long end = System.currentTimeMillis() + 20000;
    while (!revisions.getLocksOwners(locked.getID()).getObject().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertTrue("the locks of a token die with it", revisions.getLocksOwners(locked.getID()).getObject().isEmpty());
  }

  @Test
  public void librariesAreEditedAcceptedCopiedAndLocked() throws Exception {
    LibraryServiceRemote libraries = rs.proxy(LibraryServiceRemote.class, "LibraryServiceRemote");
    LibraryRevisionServiceRemote libraryRevisions = rs.proxy(LibraryRevisionServiceRemote.class, "LibraryRevisionServiceRemote");
    RSLibrary library = rs.library(workspace, "texts");
    library.setDescription("standard texts");
    libraries.update(library);
    RSRevision<RSLibraryContent> revision = libraryRevisions.create(RunningServer.revision(library, "1")).getObject();
    revision.setDescription("first");
    revision = libraryRevisions.update(revision).getObject();
    // quickAccept takes the revision straight to ACCEPTED.
    assertEquals(RSRevisionStatus.ACCEPTED, libraryRevisions.quickAccept(revision.getID()).getObject().getStatus());
    String copy = libraryRevisions.copy(revision.getID(), "2").getObject().getID();
    // Locks the copy and releases that same list; the library then holds the original and the
    // copy.
    List<String> locks = libraryRevisions.lock(copy).getObject().getLocks();
    libraryRevisions.releaseLocks(copy, locks);
    assertEquals(2, libraryRevisions.getByLibrary(library.getID()).getObject().size());
  }

  @Test
  public void materialsAreListedWithDimensionAndWeight() throws Exception {
    LogicalSupplementMaterialServiceRemote logical = rs.proxy(LogicalSupplementMaterialServiceRemote.class, "LogicalSupplementMaterialServiceRemote");
    RSLogicalSupplementMaterial leaflet = new RSLogicalSupplementMaterial();
    leaflet.setName("leaflet");
    leaflet.setWorkspace(workspace);
    RSMaterialDimension dimension = new RSMaterialDimension();
    dimension.setThickness("0.1");
    leaflet.setDimension(dimension);
    RSMaterialWeight weight = new RSMaterialWeight();
    weight.setValue("80");
    leaflet.setWeight(weight);
    leaflet = logical.create(leaflet).getObject();
    leaflet.setDescription("A5");
    logical.update(leaflet);
    // get(0) counts on leaflet being the only logical material in letters; no other test creates
    // one.
    RSLogicalSupplementMaterial listed = logical.getByWorkspace(workspace).getObject().get(0);
    assertEquals("80", listed.getWeight().getValue());
    assertEquals("0.1", listed.getDimension().getThickness());

    PhysicalSupplementMaterialServiceRemote physical = rs.proxy(PhysicalSupplementMaterialServiceRemote.class, "PhysicalSupplementMaterialServiceRemote");
    RSPhysicalSupplementMaterial card = new RSPhysicalSupplementMaterial();
    card.setName("card");
    card.setWorkspace(workspace);
    // The card reuses the leaflet's weight object.
    card.setWeight(weight);
    physical.create(card);
    assertEquals(1, physical.getByWorkspace(workspace).getObject().size());
  }

  @Test
  public void fontsOfAWorkspace() throws Exception {
    assertEquals(1, rs.proxy(FontServiceRemote.class, "FontServiceRemote").getByWorkspace(workspace).getObject().size());
  }

  @Test
  public void linksAreKeptAndLookedUpByTheProductionUser() throws Exception {
    RSSchema schema = schema("linked");
    ProductionBundleLinkServiceRemote bundleLinks = rs.proxy(ProductionBundleLinkServiceRemote.class, "ProductionBundleLinkServiceRemote");
    RSProductionBundleLink link = new RSProductionBundleLink();
    link.setName("letter-link");
    link.setSchema(schema.getID());
    link = bundleLinks.create(link).getObject();
    link.setDescription("the letter");
    bundleLinks.update(link);
    DocxworldLinkServiceRemote contracts = rs.proxy(DocxworldLinkServiceRemote.class, "DocxworldLinkServiceRemote");
    RSDocxworldLink contract = new RSDocxworldLink();
    contract.setContract("4711");
    contract.setSchema(schema.getID());
    contract = contracts.create(contract).getObject();
    try {
      // A contract must be a number, so updating it to a non-numeric value is refused.
      contract.setContract("no number");
      contracts.update(contract);
      fail("a contract is a number");
    } catch (RSException expected) {
    }

    // This server is started without a production password setting, and the log-in with
    // production/production must work.
    rs.login("production", "production");
    assertEquals(schema.getID(), rs.proxy(ProductionBundleLinkProvider.class, "ProductionBundleLinkProvider").getByName("letter-link").getSchema());
    assertEquals(schema.getID(), rs.proxy(DocxworldLinkProvider.class, "DocxworldLinkProvider").getByContract("4711").getSchema());

    // Calls the @Before method directly to switch back to editor for the deletes.
    asEditor();
    bundleLinks.delete(link.getID());
    contracts.delete(contract.getID());
    assertTrue(bundleLinks.getBySchema(schema.getID()).getObject().isEmpty());
  }

  @Test
  public void resourcesAreImportedByTheImportJob() throws Exception {
    File export = ((ResourcesExporterFactory) rs.services().getBean("resourcesExporterFactory"))
        .getExporter(Collections.emptyList()).doExport();
    String locator = ((DataWriterFactory) rs.services().getBean("dataWriterFactory")).createWriter(null)
        .submit(export, "resources.zip", new Properties());
    RSSchema schema = schema("imported");
    revisions.create(revision(schema, "1"));
    // Importing a real export must return an empty list.
    assertTrue(revisions.importResources(locator).getObject().isEmpty());
    try {
      revisions.importResources(((DataWriterFactory) rs.services().getBean("dataWriterFactory")).createWriter(null)
          .submit(tmp.newFile("empty.zip"), "empty.zip", new Properties()));
      fail("a file that is no export ends the job in its error");
    } catch (RSException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("ERROR"));
    }
  }

  @Test
  public void theServicesWriteTheProtocol() throws Exception {
    RSSchema schema = schema("audited");
    schema.setDescription("changed");
    schemas.update(schema);
    List<RSProtocolRecord> records = ((ProtocolReader) rs.services().getBean("protocolReader")).getByObject(schema.getID());
    // Creating and then updating the schema gives two protocol records with different actions.
    assertEquals(2, records.size());
    assertFalse(records.get(0).getAction().equals(records.get(1).getAction()));
  }
}
