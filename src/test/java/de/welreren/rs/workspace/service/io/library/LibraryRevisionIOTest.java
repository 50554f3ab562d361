/*
 * Round-trips a library revision through the exporter and importer factories from setUp, which
 * share one started FileSystemService but write into separate folders of the temporary root.
 * export() builds a revision with a description, one required resource and two resources of
 * different content types, then exports it into library.zip. One test imports that file and
 * compares each value. The other overwrites one entry of the archive and expects the import to
 * throw an RSException.
 */
package de.welreren.rs.workspace.service.io.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSRequiredResource;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.service.io.resource.ResourceExporter;
import de.welreren.rs.workspace.service.io.resource.ResourceImporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A library revision exported to its file and imported back, as the export and import servlets do.
 */
public class LibraryRevisionIOTest {
  /**
   * A new root folder is made before each test and deleted after it, so the fixed names export,
   * import, unpacked and library.zip never clash between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private LibraryRevisionExporterFactory exporters;
  private LibraryRevisionImporterFactory importers;

  @Before
  public void setUp() throws Exception {
    FileSystemService fileSystemService = new FileSystemService();
    fileSystemService.start();
    exporters = new LibraryRevisionExporterFactory();
    exporters.setResourceExporter(new ResourceExporter());
    exporters.setFileSystemService(fileSystemService);
    exporters.setWorkDir(tmp.newFolder("export").getAbsolutePath());
    importers = new LibraryRevisionImporterFactory();
    importers.setResourceImporter(new ResourceImporter());
    importers.setFileSystemService(fileSystemService);
    importers.setWorkDir(tmp.newFolder("import").getAbsolutePath());
  }

  private File export() throws Exception {
    RSLibraryContent content = new RSLibraryContent();
    content.addRequiredResource(new RSRequiredResource().name("address").description("sender"));
    content.addResource(new RSResource<RichTextResourceContent>().name("greeting")
        .content(new RichTextResourceContent().value("<b>Hello</b>")));
    content.addResource(new RSResource<VariableResourceContent>().name("customer")
        .content(new VariableResourceContent().value("42")));
    RSRevision<RSLibraryContent> revision = new RSRevision<RSLibraryContent>();
    revision.setDescription("second draft");
    revision.setContent(content);
    File exported = exporters.getExporter(revision).doExport();
    File copy = tmp.newFile("library.zip");
    // REPLACE_EXISTING is needed because tmp.newFile has already created library.zip as an empty
    // file; without it Files.copy would throw FileAlreadyExistsException.
    Files.copy(exported.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    return copy;
  }

  @Test
  public void exportedRevisionImportsBack() throws Exception {
    RSRevision<RSLibraryContent> read = importers.getImporter(export()).doImport();

    assertEquals("second draft", read.getDescription());
    assertEquals("sender", read.getContent().getRequiredResource("address").getDescription());
    assertEquals("<b>Hello</b>",
        ((RichTextResourceContent) read.getContent().getResource("greeting").getContent()).getValue());
    assertEquals("42", ((VariableResourceContent) read.getContent().getResource("customer").getContent()).getValue());
    // Only greeting and customer count here: address was added with addRequiredResource and is
    // read through getRequiredResource, so this fails if it also came back among the resources.
    assertEquals(2, read.getContent().getResources().size());
  }

  @Test
  public void changedExportIsRefused() throws Exception {
    File exported = export();
    File unpacked = tmp.newFolder("unpacked");
    ZipUtil.unzip(exported, unpacked);
    // Only the entry named by LibraryRevisionExporter.HASH_FILE_NAME gets new content, the text
    // forged; every other entry stays as exported.
    Files.write(new File(unpacked, LibraryRevisionExporter.HASH_FILE_NAME).toPath(), "forged".getBytes(StandardCharsets.UTF_8));
    File forged = new File(tmp.getRoot(), "forged.zip");
    ZipUtil.zip(unpacked, forged);
    try {
      importers.getImporter(forged).doImport();
      // Reached only if doImport returns normally; fail() throws an AssertionError, which the
      // RSException catch does not swallow, so an accepted archive fails the test.
      fail();
    } catch (RSException expected) {
      assertFalse(expected.getMessage().isEmpty());
    }
  }
}
