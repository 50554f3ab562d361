/*
 * Hands out a new ResourcesExporter for each resource list, passing on the resource exporter, file
 * system service and work directory configured on this service. Because each call builds a fresh
 * instance, the exporter's one-export-per-instance rule never blocks a caller.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.util.List;

public class ResourcesExporterFactory extends RSAbstractService {

	private ResourceExporter	resourceExporter;
	private FileSystemService	fileSystemService;
	private String				workDir;

	//
	// Public
	//

	/**
	 * factory method
	 */
	public ResourcesExporter getExporter(List<RSResource<? extends RSResourceContent>> aResources)
	throws Exception {
		// All three collaborators are set before returning, so the exporter can run doExport at
		// once.
		ResourcesExporter out = new ResourcesExporter(aResources);
		out.setResourceExporter(resourceExporter);
		out.setWorkDir(workDir);
		out.setFileSystemService(fileSystemService);
		return out;
	}

	//
	// Setter
	//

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
