/*
 * Exercises storage writes, binary bundles, the /data servlets and several system services against
 * one RunningServer per class. The admin login is made once in start and put back into the
 * security context before every test by asAdmin, so each test begins from the same authentication.
 * Work that completes in the background is polled with short sleeps and a fixed number of tries.
 * Upload files are written into the class's temporary folder by the file helper. Direct HTTP posts
 * carry the admin token in an rs-token header.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.config.ConfigurationService;
import de.welreren.rs.core.http.RestServlet;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.ServerDescriptorServiceRemote;
import de.welreren.rs.server.api.admin.AdminService;
import de.welreren.rs.server.api.admin.AdminServiceRemote;
import de.welreren.rs.storage.api.StorageInfoRecord;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.service.StorageInspector;
import de.welreren.rs.storage.api.service.StorageItemUnknownException;
import de.welreren.rs.storage.api.service.StorageServiceSecured;
import de.welreren.rs.storage.io.StorageDataWriterHTTPFactory;
import de.welreren.rs.storage.service.StorageItemStatus;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSLogicalSupplementMaterial;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.library.LibraryRevisionServiceRemote;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialServiceRemote;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionServiceRemote;
import de.welreren.rs.workspace.http.data.UploadDataCheck;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Storage, binary bundles, the data servlets and the system services against the running RS
 * server, logged in as admin; each data servlet refuses a request without a token.
 */
public class DataServletsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static RunningServer rs;
  private static Authentication admin;
  private static String workspace;

  @BeforeClass
  public static void start() throws Exception {
    rs = new RunningServer(tmp, "rs-data");
    admin = rs.login("admin", "admin");
    workspace = rs.workspace("data");
  }

  @AfterClass
  public static void stop() {
    rs.stop();
  }

  @Before
  public void asAdmin() {
    SecurityContextHolder.getContext().setAuthentication(admin);
  }

  /**
   * Writes aText as UTF-8 into the temp root under aName, replacing a file of the same name from
   * an earlier call, and returns that file.
   */
  private static File file(String aName, String aText) throws Exception {
    File file = new File(tmp.getRoot(), aName);
    Files.write(file.toPath(), aText.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void storageItemsAreUploadedCommittedOrRolledBack() throws Exception {
    StorageServiceSecured storage = rs.proxy(StorageServiceSecured.class, "StorageServiceSecured");
    StorageDataWriterHTTPFactory http = new StorageDataWriterHTTPFactory();
    http.setStorageService(storage);
    http.setUrl(rs.url + "/data/storage-writer");
    // The writer stores through the HTTP factory at /data/storage-writer.
    StorageWriter writer = new StorageWriter(storage, http, new StorageItemAllocateHint());
    String item = writer.store(file("stored.txt", "twelve bytes"), "stored.txt");
    // isTransferred is polled up to 40 × 250 ms = 10 s before commit; commit is called even if the
    // loop ran out.
    for (int i = 0; i < 40 && !writer.isTransferred(); i++) {
      Thread.sleep(250);
    }
    writer.commit(new Properties());
    StorageItem stored = storage.getByID(item);
    assertEquals(StorageItemStatus.COMMITTED, storage.getStatus(item));
    assertEquals("stored.txt", stored.getFileName());

    // A second writer is rolled back without a commit, and the pass case is getStatus on its ID
    // throwing StorageItemUnknownException.
    StorageWriter dropped = new StorageWriter(storage, http, new StorageItemAllocateHint());
    String droppedItem = dropped.store(file("dropped.txt", "dropped"), "dropped.txt");
    dropped.rollback();
    try {
      storage.getStatus(droppedItem);
      fail("a rolled back item is gone");
    } catch (StorageItemUnknownException expected) {
    }

    StorageInspector inspector = rs.proxy(StorageInspector.class, "StorageInspector");
    String update = inspector.scheduleInfoUpdate();
    StorageInfoRecord record = null;
    // Polls every 500 ms, up to 20 s, until the last info record carries the ID returned by
    // scheduleInfoUpdate; a record from an earlier update does not end the loop.
    for (int i = 0; i < 40 && (record == null || !update.equals(record.getID())); i++) {
      Thread.sleep(500);
      record = inspector.getLastStorageInfoRecord();
    }
    assertEquals(update, record.getID());
  }

  @Test
  public void binaryBundlesAreCreatedUpdatedDownloadedAndDeleted() throws Exception {
    AdminServiceRemote admins = rs.proxy(AdminServiceRemote.class, "AdminServiceRemote");
    // The stubs/renderer folder, relative to the working directory, is zipped once; the same zip
    // is uploaded for both create and update, and only one bundle is expected afterwards.
    File renderer = RunningServer.zip(new File("stubs/renderer"), new File(tmp.getRoot(), "renderer.zip"));
    RSBinaryBundle bundle = admins.createBinaryBundle(rs.upload(renderer)).getObject();
    assertEquals("renderer", bundle.getName());
    bundle = admins.updateBinaryBundle(bundle.getID(), rs.upload(renderer)).getObject();
    assertEquals(1, admins.getBinaryBundles().getObject().size());
    // rs.get returns an Object array whose element 1 is the body bytes; element 0 is read as the
    // status code in the no-token test, where the second argument is false.
    Object[] zip = rs.get("/data/download-binary-bundle?binarybundle=" + bundle.getID(), true);
    // The download must equal the uploaded zip byte for byte.
    assertArrayEquals(Files.readAllBytes(renderer.toPath()), (byte[]) zip[1]);
    admins.deleteBinaryBundle(bundle.getID());
    assertTrue(admins.getBinaryBundles().getObject().isEmpty());
  }

  @Test
  public void theUploadCheckRefusesAThreat() throws Exception {
    // The check is switched on in the server's own context for this test only; finally switches it
    // off again for the other uploads in the class.
    UploadDataCheck check = (UploadDataCheck) rs.services().getBean("uploadDataCheck");
    check.setCheckEnabled(true);
    try {
      // rs.upload with a file alone returns a locator, while the overload that takes a servlet
      // path returns the servlet's reply text.
      assertNotNull(rs.upload(file("clean.txt", "a letter")));
      String answer = rs.upload("/data/upload", file("threat.txt", "UPLOAD-CHECK-THREAT"));
      assertTrue(answer, answer.contains("<uploaderror>") && answer.contains("upload-check-result"));
    } finally {
      check.setCheckEnabled(false);
    }
  }

  @Test
  public void aBinaryResourceIsUploadedAsTheClientsConfigurationAllows() throws Exception {
    String answer = rs.upload("/data/upload-binary-resource", file("logo.png", "an image"));
    assertTrue(answer, answer.contains("<upload>"));
  }

  @Test
  public void revisionsAndResourcesAreExportedAndImportedAsFiles() throws Exception {
    RSSchema schema = rs.schema(workspace, "exported", null);
    SchemaRevisionServiceRemote revisions = rs.proxy(SchemaRevisionServiceRemote.class, "SchemaRevisionServiceRemote");
    RSRevision<RSSchemaContent> revision = revisions.create(RunningServer.revision(schema, "1")).getObject();
    File export = new File(tmp.getRoot(), "schema-revision.zip");
    // The exported bytes are saved as a zip and posted back with the schema ID and version "2";
    // this adds a second revision to the same schema, which the count of 2 checks.
    Files.write(export.toPath(), (byte[]) rs.get("/data/export-schema-revision?schemarevision=" + revision.getID(), true)[1]);
    String imported = rs.upload("/data/import-schema-revision", export, new StringPart("schema", schema.getID()), new StringPart("version", "2"));
    assertTrue(imported, imported.contains("<schema-revision>"));
    assertEquals(2, revisions.getBySchema(schema.getID()).getObject().size());

    RSLibrary library = rs.library(workspace, "texts");
    LibraryRevisionServiceRemote libraryRevisions = rs.proxy(LibraryRevisionServiceRemote.class, "LibraryRevisionServiceRemote");
    RSRevision<RSLibraryContent> libraryRevision = libraryRevisions.create(RunningServer.revision(library, "1")).getObject();
    File libraryExport = new File(tmp.getRoot(), "library-revision.zip");
    // The library revision takes the same path: export to a zip, then import with the library ID
    // and version "2".
    Files.write(libraryExport.toPath(), (byte[]) rs.get("/data/export-library-revision?libraryrevision=" + libraryRevision.getID(), true)[1]);
    String importedLibrary = rs.upload("/data/import-library-revision", libraryExport, new StringPart("library", library.getID()), new StringPart("version", "2"));
    assertTrue(importedLibrary, importedLibrary.contains("<library-revision>"));

    // The resources export is a form POST carrying the token header and an XML parameter that
    // names the library revision with an empty names list; its body is saved as resources.zip.
    PostMethod post = new PostMethod(rs.url + "/data/export-resources");
    post.setRequestHeader("rs-token", ((de.welreren.rs.auth.api.security.RSAuthenticationToken) admin).getToken());
    post.addParameter("export", "<export-library-resources><id>" + libraryRevision.getID() + "</id><names/></export-library-resources>");
    assertEquals(200, new HttpClient().executeMethod(post));
    File resources = new File(tmp.getRoot(), "resources.zip");
    Files.write(resources.toPath(), post.getResponseBody());
    String uploaded = rs.upload("/data/import-resources", resources);
    // (?s) lets . cross line breaks, and the greedy leading .* makes the group capture the last
    // <id> element. For example, "<a><id>1</id><id>2</id></a>" gives "2". If there is no <id>,
    // replaceAll returns the text unchanged.
    String locator = uploaded.replaceAll("(?s).*<id>(.*?)</id>.*", "$1");
    // The locator from the upload reply is handed to importResources, whose result list must be
    // empty.
    assertTrue(libraryRevisions.importResources(locator).getObject().isEmpty());
  }

  @Test
  public void previewsOfResourcesAndMaterials() throws Exception {
    // The expected bytes are read from the webapp's default_preview.jpg, and the preview for
    // revision 1 and resource "logo" must match them exactly.
    byte[] blank = Files.readAllBytes(new File("src/main/webapp/WEB-INF/resources/default_preview.jpg").toPath());
    assertArrayEquals(blank, (byte[]) rs.get("/data/resource-preview?revision=1&resource=logo", true)[1]);
    LogicalSupplementMaterialServiceRemote materials = rs.proxy(LogicalSupplementMaterialServiceRemote.class, "LogicalSupplementMaterialServiceRemote");
    RSLogicalSupplementMaterial leaflet = new RSLogicalSupplementMaterial();
    leaflet.setName("leaflet");
    leaflet.setWorkspace(workspace);
    // The preview text is uploaded first, and its locator is set on the material before create;
    // material-preview must then return that same text.
    leaflet.setPreviewLocator(rs.upload(file("leaflet.txt", "leaflet preview")));
    leaflet = materials.create(leaflet).getObject();
    assertEquals("leaflet preview", rs.download("/data/material-preview?material=" + leaflet.getID() + "&type=logical-supplement"));
  }

  @Test
  public void requestsWithoutATokenAreRefused() throws Exception {
    // Each GET sent without a token must answer with a status of 400 or higher.
    for (String path : new String[] {"/data/export-schema-revision?schemarevision=1", "/data/download-tx?txform-revision=1",
        "/data/download-binary-bundle?binarybundle=1", "/data/download-log-files", "/data/material-preview?material=1&type=logical-supplement"}) {
      assertTrue(path, (Integer) rs.get(path, false)[0] >= 400);
    }
    // the upload and import servlets answer with their whole error document
    for (String servlet : new String[] {"/data/upload", "/data/import-schema-revision", "/data/import-library-revision", "/data/import-resources"}) {
      // Every servlet receives the same multipart part named "file", built with the method's own
      // params.
      PostMethod upload = new PostMethod(rs.url + servlet);
      upload.setRequestEntity(new MultipartRequestEntity(new Part[] {new FilePart("file", file("refused.zip", "refused"))}, upload.getParams()));
      new HttpClient().executeMethod(upload);
      String answer = upload.getResponseBodyAsString();
      assertTrue(servlet + ": " + answer, answer.contains("AccessDenied") && answer.trim().endsWith(RestServlet.RS_TAG_CLOSE));
    }
    // The same PostMethod first gets 401 without a token and then 200 once the rs-token header is
    // added.
    PostMethod report = new PostMethod(rs.url + "/data/client-report");
    report.addParameter("error", "a client error");
    assertEquals(401, new HttpClient().executeMethod(report));
    report.setRequestHeader("rs-token", ((de.welreren.rs.auth.api.security.RSAuthenticationToken) admin).getToken());
    assertEquals(200, new HttpClient().executeMethod(report));
  }

  @Test
  public void serverDescriptorConfigurationAndBackup() throws Exception {
    ServerDescriptorServiceRemote descriptors = rs.proxy(ServerDescriptorServiceRemote.class, "ServerDescriptorServiceRemote");
    ServerDescriptor descriptor = descriptors.getServerDescriptor();
    assertEquals("rs-server", descriptor.getName());
    assertEquals("derby", descriptors.getConfigProperties().get("rs.server.dao"));
    assertTrue(rs.proxy(ConfigurationService.class, "ConfigurationService").getConfiguration().containsKey("finishing-options"));
    // The backup folder must already exist, because list() returns null for a missing folder.
    File backups = new File(tmp.getRoot(), "work/db-backup");
    int before = backups.list().length;
    rs.proxy(AdminService.class, "AdminService").scheduleDBBackup();
    // Polls every 500 ms, up to 20 s, until the file count changes, then expects exactly one new
    // file.
    for (int i = 0; i < 40 && backups.list().length == before; i++) {
      Thread.sleep(500);
    }
    assertEquals(before + 1, backups.list().length);
  }
}
