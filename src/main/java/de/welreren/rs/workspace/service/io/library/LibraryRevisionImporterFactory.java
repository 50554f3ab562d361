/*
 * Service keeping the shared ResourceImporter, FileSystemService and work folder, and giving out a
 * new, configured LibraryRevisionImporter per source file; one importer serves one import.
 */
package de.welreren.rs.workspace.service.io.library;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.workspace.service.io.resource.ResourceImporter;

import java.io.File;

public class LibraryRevisionImporterFactory extends RSAbstractService {
    private ResourceImporter resourceImporter;
    private FileSystemService fileSystemService;
    private String workDir;

    /**
     * Values are copied when the importer is made, so change the settings before calling this.
     */
    public LibraryRevisionImporter getImporter(File aSourceFile) throws Exception {
        LibraryRevisionImporter result = new LibraryRevisionImporter(aSourceFile);
        result.setResourceImporter(resourceImporter);
        result.setFileSystemService(fileSystemService);
        result.setWorkDir(workDir);
        return result;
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
