/*
 * Creates one SchemaRevisionExporter per schema revision and hands it the four collaborators held
 * here, which are injected through the setters. A new exporter is needed for each export because
 * an exporter rejects a second doExport call.
 */
package de.welreren.rs.workspace.service.io.schema;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.service.io.resource.ResourceExporter;

public class SchemaRevisionExporterFactory extends RSAbstractService
{
	private ResourceExporter resourceExporter;
	private DataReaderFactory<StorageItem> dataReaderFactory;
	private FileSystemService fileSystemService;
	private String workDir;

	public SchemaRevisionExporter getExporter(
		RSRevision<RSSchemaContent> aSchemaRevision) throws Exception
	{
		// Each call builds a fresh exporter, so the caller must still call release on it to remove
		// its result files.
		SchemaRevisionExporter exporter = new SchemaRevisionExporter(aSchemaRevision);
		exporter.setResourceExporter(resourceExporter);
		exporter.setDataReaderFactory(dataReaderFactory);
		exporter.setWorkDir(workDir);
		exporter.setFileSystemService(fileSystemService);
		return exporter;
	}

	public void setResourceExporter(
		ResourceExporter aResourceExporter)
	{
		resourceExporter = aResourceExporter;
	}

	public void setDataReaderFactory(
		DataReaderFactory<StorageItem> aDataReaderFactory)
	{
		dataReaderFactory = aDataReaderFactory;
	}

	public void setFileSystemService(
		FileSystemService aFileSystemService)
	{
		fileSystemService = aFileSystemService;
	}

	public void setWorkDir(
		String aWorkDir)
	{
		workDir = aWorkDir;
	}
}
