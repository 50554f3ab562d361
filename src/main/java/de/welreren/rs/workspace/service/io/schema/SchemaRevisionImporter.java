/*
 * Unpacks a schema-revision archive and rebuilds an RSRevision of RSSchemaContent from it.
 * doImport unzips the source file into a working folder and checks that the inner exportfile.zip
 * matches the signature stored in exportfile.md5. It then unzips that inner archive, reads
 * schemarevision.xml through a shared XStream, and adds every file under resources and test-data
 * to the revision's content. The collaborators must be set before doImport runs, usually by
 * SchemaRevisionImporterFactory. Temporary files are removed whether the import succeeds or fails.
 */
package de.welreren.rs.workspace.service.io.schema;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.service.io.resource.ResourceImporter;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaRevisionImporter {
  private Log log = LogFactory.getLog(getClass());

  /**
   * Shared by all instances and set up once in the static block, which registers the revision and
   * schema-content converters and maps the element name schema-revision to RSRevision, so
   * importSchemaRevision can read the root element directly.
   */
  private final static XStream XSTREAM_SCHEMA_REVISION = XStreamFactory.getXStream();
  static {
    XSTREAM_SCHEMA_REVISION.registerConverter(new SchemaRevisionConverter());
    XSTREAM_SCHEMA_REVISION.registerConverter(new RSSchemaContentConverter());
    XSTREAM_SCHEMA_REVISION.alias("schema-revision", RSRevision.class);
  }
  /**
   * Folder inside the unpacked source into which exportfile.zip is extracted.
   */
  public final static String IMPORT_TEMP_FOLDER = "import_temp";
  
  private DataWriterFactory dataWriterFactory;
  private FileSystemService fileSystemService;
  private ResourceImporter resourceImporter;
  /**
   * Parent folder of the per-import working directory that holds both unpacked archives.
   */
  private String workDir;
  
  private final File sourceFile;
  /**
   * Set once the XML has been read; a non-null value makes any further doImport call fail.
   */
  private RSRevision<RSSchemaContent> result;
  
  public SchemaRevisionImporter(final File aSourceFile) {
    sourceFile = aSourceFile;
  }
  
  /**
   * Throws RSException with its own code for a bad zip, a missing export or signature file, or a
   * signature mismatch.
   */
  public RSRevision<RSSchemaContent> doImport() throws Exception {
    // One importer yields one result, so the factory hands out a new instance for each source
    // file.
    if (result != null) {
      throw new Exception("double import");
    }
    File sourceTempDirFile = null,
         sourceTempDir = null,
         exportFile = null,
         hashFile = null,
         importTempDir = null;
    try {
      // createTempFile only supplies a unique name here. It makes an empty file in the system temp
      // folder, and that name is reused for the working directory under workDir; the file itself
      // is removed in finally.
      sourceTempDirFile = File.createTempFile("import", "");
      sourceTempDir = new File(workDir, sourceTempDirFile.getName());
      importTempDir = new File(sourceTempDir, IMPORT_TEMP_FOLDER);
      // Creating the nested import_temp folder also creates sourceTempDir, which the first unzip
      // writes into.
      importTempDir.mkdirs();
      try {
        // The outer archive must hold exportfile.zip and exportfile.md5 at its top level, as the
        // checks below require.
        ZipUtil.unzip(sourceFile, sourceTempDir);
      } catch (IOException e) {
        throw new RSException("invalid zip-file[{{file}}]", e)
          .code("rs.schema-revision.io.import.invalid-zip")
          .add("file", sourceFile.getAbsolutePath());
      }
      exportFile = new File(sourceTempDir, "exportfile.zip");
      hashFile = new File(sourceTempDir, "exportfile.md5");
      if (!exportFile.exists()) {
        throw new RSException("export-file does not exist")
        .code("rs.schema-revision.io.import.missing-export-file");
      }
      if (!hashFile.exists()) {
        throw new RSException("signature-file does not exist")
        .code("rs.schema-revision.io.import.missing-signature-file");
      }
      // The expected signature is the digest over the export file's bytes followed by the UTF-8
      // bytes of SchemaRevisionExporter.SALT, turned into text by HashUtil.base64. It must equal
      // the whole content of the signature file exactly, so any extra character, such as a
      // trailing line break, counts as a mismatch.
      MessageDigest md = MessageDigest.getInstance("MD5");
      InputStream in = null;
      Reader hashReader = null;
      CharArrayWriter hashWriter = null;
      try {
        in = new FileInputStream(exportFile);
        byte[] buf = new byte[1024 * 64];
        int len;
        // Reads in 64 KiB chunks; read returns -1 at end of file, which ends the loop.
        while ((len = in.read(buf, 0, 1024 * 64)) > 0) {
          md.update(buf, 0, len);
        }
        md.update(SchemaRevisionExporter.SALT.getBytes("UTF-8"));
        String testHash = HashUtil.base64(md.digest());
        // FileReader decodes the signature file with the platform's default charset.
        hashReader = new FileReader(hashFile);
        hashWriter = new CharArrayWriter();
        char[] charBuf = new char[1024 * 64];
        int charLength;
        while ((charLength = hashReader.read(charBuf, 0, 1024 * 64)) > 0) {
          hashWriter.write(charBuf, 0, charLength);
        }
        String hash = hashWriter.toString();
        if (testHash == null || !testHash.equals(hash)) {
          throw new RSException("signature invalid")
            .code("rs.schema-revision.io.import.invalid-signature");
        }
      } finally {
        if (in != null) {
          // Close errors are swallowed, so they cannot replace a signature failure thrown above.
          try {in.close();} catch (Throwable e) {}
        }
        if (hashReader != null) {
          try {hashReader.close();} catch (Throwable e) {}
        }
        if (hashWriter != null) {
          try {hashWriter.close();} catch (Throwable e) {}
        }
      }
      try {
        // Only reached after the signature matched, so the inner archive is never unpacked
        // unverified.
        ZipUtil.unzip(exportFile, importTempDir);
      } catch (IOException e) {
        throw new RSException("invalid zip-file[{{file}}]", e)
          .code("rs.schema-revision.io.import.invalid-zip")
          .add("file", exportFile.getAbsolutePath());
      }
      // The revision must be read first because resources and test data are attached to its
      // content; both folders are optional.
      result = importSchemaRevision(new File(importTempDir, "schemarevision.xml"));
      importResources(result, new File(importTempDir, "resources"));
      importTestData(result, new File(importTempDir, "test-data"));
      return result;
    } finally {
      // Files are removed before the folders that contain them. sourceTempDirFile lives in the
      // system temp folder, not inside sourceTempDir, so it needs its own removal.
      fileSystemService.safeRemove(exportFile);
      fileSystemService.safeRemove(hashFile);
      fileSystemService.safeRemove(importTempDir);
      fileSystemService.safeRemove(sourceTempDirFile);
      fileSystemService.safeRemove(sourceTempDir);
    }
  }
  
  private RSRevision<RSSchemaContent> importSchemaRevision(final File aSchemaRevisionFile) throws Exception {
    Reader reader = null;
    try {
      reader = getReader(aSchemaRevisionFile);
      // The cast is unchecked, so the generic content type is not verified at this point.
      return (RSRevision<RSSchemaContent>)XSTREAM_SCHEMA_REVISION.fromXML(reader);
    } finally {
      closeReader(reader);
    }
  }
  
  private void importResources(final RSRevision<RSSchemaContent> aSchemaRevision, final File aResourceDir) throws Exception {
    // A missing folder means the archive carries no resources, which is not an error; an existing
    // folder needs content to attach them to.
    if (!aResourceDir.exists()) {
      return;
    }
    if (aSchemaRevision.getContent() == null) {
      throw new Exception("missing schema-content");
    }
    // Only plain files directly in the folder are imported and subfolders are skipped; the folder
    // itself is also passed to resourceImporter.
    final File[] resourceFiles = aResourceDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(final File aFile) {
        return aFile.isFile();
      }});
    for (final File next : resourceFiles) {
      final RSResource<? extends RSResourceContent> resource = resourceImporter.doImport(next, aResourceDir);
      aSchemaRevision.getContent().addResource(resource);
      log.debug(new StringBuilder("added resource[").append(next.getName()).append("] to schema-revision").toString());
    }
  }

  private void importTestData(final RSRevision<RSSchemaContent> aSchemaRevision, final File aTestDataDir) throws Exception {
    // Same rule as for resources: no folder means no test data, and an existing folder needs
    // content.
    if (!aTestDataDir.exists()) {
      return;
    }
    if (aSchemaRevision.getContent() == null) {
      throw new Exception("missing schema-content");
    }
    final File[] testDataFiles = aTestDataDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(final File aFile) {
        return aFile.isFile();
      }});
    for (final File next : testDataFiles) {
      // Each file gets its own writer, which stores the file under its name; the test-data entry
      // keeps only the returned locator, not the bytes.
      DataWriter dataWriter = dataWriterFactory.createWriter(null);
      String locator = dataWriter.submit(next, next.getName(), null);
      final SchemaTestData testData = new SchemaTestData();
      testData.setName(next.getName());
      testData.setDataLocator(locator);
      aSchemaRevision.getContent().addTestData(testData);
      log.debug(new StringBuilder("added test-data[").append(next.getName()).append("] to schema-revision").toString());
    }
  }

  
  private Reader getReader(final File aFile) throws Exception {
    // Schema XML is always decoded as UTF-8, whatever the platform default is.
    return new InputStreamReader(new FileInputStream(aFile), "UTF-8");
  }
  
  /**
   * Swallows close errors, so a failing close cannot replace the result or the exception of the
   * read.
   */
  private void closeReader(final Reader aReader) throws Exception {
    if (aReader != null) {
      try {
        aReader.close();
      } catch (Throwable e) {}
    }
  }

  public void setDataWriterFactory(final DataWriterFactory aDataWriterFactory) {
    dataWriterFactory = aDataWriterFactory;
  }

  public void setFileSystemService(final FileSystemService aFileSystemService) {
    fileSystemService = aFileSystemService;
  }

  public void setResourceImporter(final ResourceImporter aResourceImporter) {
    resourceImporter = aResourceImporter;
  }

  /**
   * Must be set before doImport, since the working directory is created under this folder.
   */
  public void setWorkDir(final String aWorkDir) {
    workDir = aWorkDir;
  }

}
