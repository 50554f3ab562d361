/*
 * Service holding the shared ResourceExporter, FileSystemService and work folder, and handing each
 * caller a new, configured LibraryRevisionExporter. Exporters are single use, so each export needs
 * its own from getExporter.
 */
package de.welreren.rs.workspace.service.io.library;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.io.resource.ResourceExporter;

public class LibraryRevisionExporterFactory extends RSAbstractService {
    private ResourceExporter resourceExporter;
    private FileSystemService fileSystemService;
    private String workDir;

    /**
     * The settings are copied at creation, so setter calls made later do not reach exporters
     * already handed out.
     */
    public LibraryRevisionExporter getExporter(RSRevision<RSLibraryContent> aLibraryRevision) throws Exception {
        LibraryRevisionExporter result = new LibraryRevisionExporter(aLibraryRevision);
        result.setResourceExporter(resourceExporter);
        result.setFileSystemService(fileSystemService);
        result.setWorkDir(workDir);
        return result;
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
