/*
 * Builds the export zip of one library revision in a unique folder under workDir and hands it
 * back; the resources themselves are written by the injected ResourceExporter. The XStream
 * instance here is shared with LibraryRevisionImporter, which reads the same XML and checks the
 * same hash, so both must stay in step. Each exporter is single use: configure it (the factory
 * does this), call doExport once, then call release when the returned file is no longer needed.
 */
package de.welreren.rs.workspace.service.io.library;

import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.service.io.resource.ResourceExporter;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.MessageDigest;

/**
 * Exports a library revision as a zip file like a schema revision's: an inner zip with
 * libraryrevision.xml and the resources folder, and the salted md5 of that zip beside it.
 */
public class LibraryRevisionExporter {
    public static final String LIBRARY_REVISION_FILE = "libraryrevision.xml";
    public static final String RESOURCE_FOLDER = "resources";
    public static final String EXPORT_FILE_NAME = "exportfile.zip";
    public static final String HASH_FILE_NAME = "exportfile.md5";
    public static final String RESULT_FILE_NAME = "resultfile.zip";
    /**
     * Appended after the file bytes in hash; changing it makes earlier exports fail the import
     * check.
     */
    static final String SALT = "SALT_PLACEHOLDER";

    /**
     * One static instance serves all exporters and is configured once in the static block; the
     * alias makes library-revision the XML root element.
     */
    static final XStream XSTREAM_LIBRARY_REVISION = XStreamFactory.getXStream();
    static {
        XSTREAM_LIBRARY_REVISION.registerConverter(new LibraryRevisionConverter());
        XSTREAM_LIBRARY_REVISION.registerConverter(new RSLibraryContentConverter());
        XSTREAM_LIBRARY_REVISION.alias("library-revision", RSRevision.class);
    }

    private final RSRevision<RSLibraryContent> libraryRevision;
    private ResourceExporter resourceExporter;
    private FileSystemService fileSystemService;
    private String workDir;
    private File resultDir;
    private File resultFile;

    public LibraryRevisionExporter(RSRevision<RSLibraryContent> aLibraryRevision) {
        libraryRevision = aLibraryRevision;
    }

    public File doExport() throws Exception {
        // resultFile is set just before the final zip, so a call after a completed export is
        // refused, while a failure before that point leaves it null and allows another attempt.
        if (resultFile != null) {
            throw new Exception("double export");
        }
        resultDir = new File(workDir, "export" + System.nanoTime());
        File contentDir = new File(resultDir, "lr_temp");
        File hashDir = new File(resultDir, "hash_temp");
        File resourceDir = new File(contentDir, RESOURCE_FOLDER);
        resourceDir.mkdirs();
        hashDir.mkdirs();
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(contentDir, LIBRARY_REVISION_FILE)), "UTF-8");
            try {
                XSTREAM_LIBRARY_REVISION.toXML(libraryRevision, writer);
            } finally {
                writer.close();
            }
            // A revision without content still gets its XML, but no resource files.
            if (libraryRevision.getContent() != null) {
                for (RSResource<? extends RSResourceContent> next : libraryRevision.getContent().getResources()) {
                    resourceExporter.doExport(next, resourceDir);
                }
            }
            File exportFile = new File(hashDir, EXPORT_FILE_NAME);
            // The inner zip is placed inside hashDir, so the outer zip made next holds
            // exportfile.zip and exportfile.md5 together.
            ZipUtil.zip(contentDir, exportFile);
            Writer hash = new OutputStreamWriter(new FileOutputStream(new File(hashDir, HASH_FILE_NAME)), "UTF-8");
            try {
                // Written without a trailing newline, since the importer compares the whole file
                // text for equality.
                hash.write(hash(exportFile));
            } finally {
                hash.close();
            }
            resultFile = new File(resultDir, RESULT_FILE_NAME);
            ZipUtil.zip(hashDir, resultFile);
            return resultFile;
        } finally {
            // Only the temporary folders are removed; resultDir and resultFile stay until release.
            fileSystemService.safeRemove(contentDir);
            fileSystemService.safeRemove(hashDir);
        }
    }

    /**
     * The salted md5 of a file, as the export writes it and the import checks it.
     */
    static String hash(File aFile) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(aFile);
        try {
            byte[] buf = new byte[65536];
            int len;
            // Reads in 64 KiB chunks until read returns -1; a 100000-byte file takes one
            // 65536-byte read and one 34464-byte read.
            while ((len = in.read(buf)) > 0) {
                md.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        // The salt bytes go in after the file content, so the digest covers the file first and
        // then the salt.
        md.update(SALT.getBytes("UTF-8"));
        return HashUtil.base64(md.digest());
    }

    /**
     * Deletes the result and its folder; call it once the caller is done with the file doExport
     * returned.
     */
    public void release() {
        fileSystemService.safeRemove(resultFile);
        fileSystemService.safeRemove(resultDir);
    }

    public void setResourceExporter(ResourceExporter aResourceExporter) {
        resourceExporter = aResourceExporter;
    }

    public void setFileSystemService(FileSystemService aFileSystemService) {
        fileSystemService = aFileSystemService;
    }

    public void setWorkDir(String aWorkDir) {
        workDir = aWorkDir;
    }
}
