/*
 * Unpacks an export file into a unique folder under workDir and checks the hash with
 * LibraryRevisionExporter.hash. It then reads the revision XML with the exporter's shared XStream
 * and adds each resource file through the injected ResourceImporter. Everything unpacked is
 * deleted when doImport ends, whether it succeeds or fails. An importer handles one import; the
 * factory creates and configures it.
 */
package de.welreren.rs.workspace.service.io.library;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.io.resource.ResourceImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a library revision from the file LibraryRevisionExporter writes; a file whose md5 does
 * not match is refused.
 */
public class LibraryRevisionImporter {
    private final File sourceFile;
    private ResourceImporter resourceImporter;
    private FileSystemService fileSystemService;
    private String workDir;
    private RSRevision<RSLibraryContent> result;

    public LibraryRevisionImporter(File aSourceFile) {
        sourceFile = aSourceFile;
    }

    @SuppressWarnings("unchecked")
    public RSRevision<RSLibraryContent> doImport() throws Exception {
        // result is set as soon as the XML is read, so any later call is refused, even one after a
        // failed resource step.
        if (result != null) {
            throw new Exception("double import");
        }
        File sourceDir = new File(workDir, "import" + System.nanoTime());
        File contentDir = new File(sourceDir, "import_temp");
        try {
            // This also creates sourceDir, into which the outer zip is unpacked next.
            contentDir.mkdirs();
            unzip(sourceFile, sourceDir);
            File exportFile = new File(sourceDir, LibraryRevisionExporter.EXPORT_FILE_NAME);
            File hashFile = new File(sourceDir, LibraryRevisionExporter.HASH_FILE_NAME);
            if (!exportFile.exists() || !hashFile.exists()) {
                throw new RSException("export-file or signature-file does not exist")
                    .code("rs.library-revision.io.import.missing-export-file");
            }
            // The whole file text must equal the computed hash; a single extra trailing newline
            // already makes it differ.
            String hash = new String(Files.readAllBytes(hashFile.toPath()), StandardCharsets.UTF_8);
            if (!LibraryRevisionExporter.hash(exportFile).equals(hash)) {
                throw new RSException("signature invalid").code("rs.library-revision.io.import.invalid-signature");
            }
            unzip(exportFile, contentDir);
            Reader reader = new InputStreamReader(new FileInputStream(new File(contentDir, LibraryRevisionExporter.LIBRARY_REVISION_FILE)), "UTF-8");
            try {
                // The XML must have the library-revision root the exporter wrote; the cast is
                // unchecked.
                result = (RSRevision<RSLibraryContent>) LibraryRevisionExporter.XSTREAM_LIBRARY_REVISION.fromXML(reader);
            } finally {
                reader.close();
            }
            File resourceDir = new File(contentDir, LibraryRevisionExporter.RESOURCE_FOLDER);
            File[] resourceFiles = resourceDir.listFiles();
            // A missing resources folder gives null and so no resources; resources are also
            // skipped when the revision has no content.
            if (resourceFiles != null && result.getContent() != null) {
                for (File next : resourceFiles) {
                    // Only regular files are imported; subfolders are passed over.
                    if (next.isFile()) {
                        result.getContent().addResource(resourceImporter.doImport(next, resourceDir));
                    }
                }
            }
            return result;
        } finally {
            fileSystemService.safeRemove(sourceDir);
        }
    }

    /**
     * Turns an IOException from ZipUtil into an RSException with an import code and the zip's
     * path; other exceptions pass through unchanged.
     */
    private static void unzip(File aZip, File aDestination) throws Exception {
        try {
            ZipUtil.unzip(aZip, aDestination);
        } catch (IOException e) {
            throw new RSException("invalid zip-file[{{file}}]", e).code("rs.library-revision.io.import.invalid-zip")
                .add("file", aZip.getAbsolutePath());
        }
    }

    public void setResourceImporter(ResourceImporter aResourceImporter) {
        resourceImporter = aResourceImporter;
    }

    public void setFileSystemService(FileSystemService aFileSystemService) {
        fileSystemService = aFileSystemService;
    }

    public void setWorkDir(String aWorkDir) {
        workDir = aWorkDir;
    }
}
