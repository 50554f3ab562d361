/*
 * Drives the admin client's command-line commands in-process against one server per class. start
 * builds the client Spring context, authenticates once, and keeps the command registry and the
 * AdminService bean. run turns an argument array into the chosen command and its values, as a
 * starter would, and each test then checks the outcome through AdminService or the RunningServer
 * helpers. Two tests call the starters' main methods directly instead: one passes a token, and one
 * captures the usage error. All tests share the server and its data, and each works on names of
 * its own.
 */
package de.welreren.rs.client.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserStatus;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.server.RunningServer;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.storage.api.service.StorageInspector;
import de.welreren.rs.workspace.api.RSLifecyclePhase;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspace;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The admin client's commands against the running RS server, through AdminClientContext and the
 * client beans of client.xml as AdminClientStarter builds them; the token starter and the usage
 * error through the starters' mains.
 */
public class AdminClientTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static RunningServer rs;
  private static ClassPathXmlApplicationContext client;
  private static AdminClientContext commands;
  private static AdminService admin;

  @BeforeClass
  public static void start() throws Exception {
    rs = new RunningServer(tmp, "rs-admin-client");
    // Both system properties are set before the context is created, so they are in place while its
    // beans are built; nothing clears them afterwards, and they stay set for the rest of the JVM.
    System.setProperty("rs.client.url", rs.url);
    System.setProperty("rs.client.work-dir", tmp.newFolder("client-work").getAbsolutePath());
    client = new ClassPathXmlApplicationContext("de/welreren/rs/client/spring/client.xml",
        "de/welreren/rs/client/spring/properties.xml", "de/welreren/rs/client/spring/admin-client.credentials-auth.xml");
    // Every command issued through run comes after the single authenticate call made on the
    // adminClient bean here.
    commands = (AdminClientContext) client.getBean("adminClientContext");
    ((AdminClient) client.getBean("adminClient")).authenticate();
    admin = (AdminService) client.getBean("adminService");
  }

  @AfterClass
  public static void stop() {
    // The client context is closed before the server it talks to is stopped.
    client.close();
    rs.stop();
  }

  /** As the starter: the selected option, its command, its values. */
  private static void run(String... aArgs) throws Exception {
    // Options are rebuilt on each call; the selected option's short name picks the command from
    // the context, and its values, the arguments after the flag, go to processCMD.
    Options options = commands.buildOptions();
    Option selected = commands.selectOption(options, aArgs);
    commands.getCommand(selected.getOpt()).processCMD(selected.getValues());
  }

  @Test
  public void usersAreCreatedResetAndDeleted() throws Exception {
    run("-createUser", "anna@example.org", "secret1", "Anna", "Ames");
    RSUser user = admin.getStandardUserByEmail("anna@example.org");
    assertEquals(RSUserStatus.ACTIVE, user.getStatus());
    run("-resetPassword", "anna@example.org", "secret2");
    // A login that succeeds with the new password is the check for the reset; no assert follows
    // it.
    rs.login("anna@example.org", "secret2");
    // The listing is printed and its text is not checked.
    run("-listUsers");
    // The inactive status is saved through updateStandardUser before -deleteUser runs, so deletion
    // is exercised on an inactive user.
    user.setStatus(RSUserStatus.INACTIVE);
    admin.updateStandardUser(user);
    run("-deleteUser", "anna@example.org");
    assertNull(admin.getStandardUserByEmail("anna@example.org"));
  }

  @Test
  public void workspacesAreCreatedAssignedAndRenamed() throws Exception {
    run("-createUser", "ben@example.org", "secret1", "Ben", "Bell");
    run("-createWorkspace", "team");
    run("-assignWorkspaceAdmin", "team", "ben@example.org");
    RSWorkspace workspace = admin.getWorkspaceByName("team");
    String ben = admin.getStandardUserByEmail("ben@example.org").getID();
    // The ACL holds user IDs, so the address is first turned into an ID through
    // getStandardUserByEmail.
    assertTrue(admin.getWorkspaceACLByWorkspace(workspace.getID()).getUsers().contains(ben));
    run("-unassignWorkspace", "team", "ben@example.org");
    assertTrue(!admin.getWorkspaceACLByWorkspace(workspace.getID()).getUsers().contains(ben));
    // The workspace ID is taken before the rename, and the new name is then read through that ID.
    run("-renameWorkspace", "team", "crew");
    assertEquals("crew", admin.getWorkspaceByID(workspace.getID()).getName());
  }

  @Test
  public void fontsAreCreatedInAWorkspace() throws Exception {
    run("-createWorkspace", "fonts");
    // The four y/n values follow the font name, the style and the workspace name, and are passed
    // to the command exactly as given.
    run("-createFont", "Sans", "plain", "fonts", "y", "n", "y", "n");
    String workspace = admin.getWorkspaceByName("fonts").getID();
    assertNotNull(admin.getFontByNameAndWorkspace("Sans", workspace));
    run("-listFonts", "fonts");
  }

  @Test
  public void locksAreListedAndRemovedAndEntitiesDeactivated() throws Exception {
    run("-createWorkspace", "locks");
    // The schema and its revision "1" are made through RunningServer helpers; the lock count of 1
    // below holds only while no other test leaves a lock behind.
    RSSchema schema = rs.schema(admin.getWorkspaceByName("locks").getID(), "letter", null);
    RSRevision<RSSchemaContent> revision = rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote")
        .create(RunningServer.revision(schema, "1")).getObject();
    admin.lockSchemaRevision(revision.getID());
    assertEquals(1, admin.listAllLocks().size());
    run("-listAllLocks");
    // The ID of the only lock is read back from listAllLocks and handed to -removeLock.
    run("-removeLock", admin.listAllLocks().get(0).getID());
    assertEquals(0, admin.listAllLocks().size());
    run("-deactivate", revision.getID());
    assertEquals(RSLifecyclePhase.INACTIVE, admin.getSchemaRevisionByID(revision.getID()).getPhase());
  }

  @Test
  public void storageGarbageCollectionRunsOnSchedule() throws Exception {
    run("-scheduleGC");
    // Only the existence of a GC record is checked, read through the storageInspector bean of the
    // client context.
    assertNotNull(((StorageInspector) client.getBean("storageInspector")).getLastStorageGCRecord());
  }

  @Test
  public void logFilesAreFetchedAsAZip() throws Exception {
    File zip = new File(tmp.getRoot(), "logs.zip");
    // The fetched zip must contain an entry named rs-server.log.
    run("-fetchLogFiles", zip.getAbsolutePath());
    ZipFile logs = new ZipFile(zip);
    try {
      assertNotNull(logs.getEntry("rs-server.log"));
    } finally {
      logs.close();
    }
  }

  @Test
  public void binaryBundlesAreCreatedFetchedAndDeleted() throws Exception {
    File zip = new File(tmp.getRoot(), "renderer.zip");
    // Builds a bundle zip whose single entry, etc/rs_binary_configuration.xml, carries the name,
    // version, platform and cmd.
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    out.putNextEntry(new ZipEntry("etc/rs_binary_configuration.xml"));
    out.write(("<?xml version=\"1.0\"?><?pte APIVersion=\"0.0.2\"?><binary><name>renderer</name><version>1.0</version>"
        + "<platform>linux</platform><cmd>bin/run</cmd></binary>").getBytes("UTF-8"));
    out.close();
    run("-createBinaryBundle", zip.getAbsolutePath());
    assertEquals(1, admin.getBinaryBundles().size());
    String id = admin.getBinaryBundles().get(0).getID();
    File fetched = tmp.newFolder("binaries");
    run("-fetchBinaryBundle", fetched.getAbsolutePath(), id);
    // The fetched bundle is expected in a folder named after the bundle ID inside the target
    // directory.
    assertTrue(new File(fetched, id + "/etc/rs_binary_configuration.xml").isFile());
    run("-deleteBinaryBundle", id);
    assertEquals(0, admin.getBinaryBundles().size());
  }

  @Test
  public void theTokenStarterRunsACommandWithTheTokenAfterItsValues() throws Exception {
    String token = ((RSAuthenticationToken) rs.login("admin", "admin")).getToken();
    // The token comes after the command's own values in the argument array.
    AdminClientStarterTokenAuth.main(new String[] {"-createWorkspace", "by-token", token});
    // Before the check through admin, the thread's security context is set from a fresh admin
    // login.
    SecurityContextHolder.getContext().setAuthentication(rs.login("admin", "admin"));
    assertNotNull(admin.getWorkspaceByName("by-token"));
  }

  @Test
  public void aWrongArgumentCountPrintsTheMessageAndTheUsage() throws Exception {
    PrintStream err = System.err;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Both streams go into one buffer with autoflush, so the message and the usage are captured
    // whichever stream each is printed on; finally restores the originals even if main throws.
    System.setErr(new PrintStream(printed, true));
    System.setOut(new PrintStream(printed, true));
    try {
      AdminClientStarter.main(new String[] {"-createUser", "a@example.org", "pw"});
    } finally {
      System.setErr(err);
      System.setOut(out);
    }
    String text = printed.toString("UTF-8");
    // -createUser requires four arguments and is given two, which the message is expected to state
    // along with the usage header.
    assertTrue(text, text.contains("required arguments[4] found[2]") && text.contains("usage: adminclient"));
  }
}
