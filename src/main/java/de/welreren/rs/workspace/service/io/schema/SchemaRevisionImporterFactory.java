/*
 * Builds a new SchemaRevisionImporter for each source file and hands it the data writer factory,
 * file-system service, resource importer and work folder held here. A fresh instance per call
 * matters because an importer refuses to run a second time.
 */
package de.welreren.rs.workspace.service.io.schema;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.service.io.resource.ResourceImporter;

import java.io.File;

public class SchemaRevisionImporterFactory extends RSAbstractService {
  private DataWriterFactory dataWriterFactory;
  private FileSystemService fileSystemService;
  private ResourceImporter resourceImporter;
  private String workDir;
  
  public SchemaRevisionImporterFactory() {
  }
  
  /**
   * The fields are copied when this is called, so setters called later do not reach importers that
   * already exist.
   */
  public SchemaRevisionImporter getImporter(final File aSourceFile) throws Exception {
    final SchemaRevisionImporter importer = new SchemaRevisionImporter(aSourceFile);
    importer.setDataWriterFactory(dataWriterFactory);
    importer.setFileSystemService(fileSystemService);
    importer.setResourceImporter(resourceImporter);
    importer.setWorkDir(workDir);
    return importer;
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

  public void setWorkDir(final String aWorkDir) {
    workDir = aWorkDir;
  }

}
