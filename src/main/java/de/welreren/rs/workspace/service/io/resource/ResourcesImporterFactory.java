/*
 * Hands out a new ResourcesImporter for each source archive, passing on the file system service,
 * resource importer and work directory configured on this service. A fresh instance per call keeps
 * the importer's one-import-per-instance rule from affecting callers.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;

import java.io.File;

public class ResourcesImporterFactory extends RSAbstractService {

	private FileSystemService	fileSystemService;

	private ResourceImporter	resourceImporter;

	private String				workDir;

	//
	// Public
	//

	/**
	 * factory method
	 */
	public ResourcesImporter getImporter(File aSourceFile) throws Exception {
		// The source file is fixed by the constructor, and the setters follow so doImport finds
		// every collaborator it uses.
		ResourcesImporter out = new ResourcesImporter(aSourceFile);
		out.setFileSystemService(fileSystemService);
		out.setResourceImporter(resourceImporter);
		out.setWorkDir(workDir);
		return out;
	}

	//
	// Setter
	//

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setResourceImporter(ResourceImporter aResourceImporter) {
		resourceImporter = aResourceImporter;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}
}
