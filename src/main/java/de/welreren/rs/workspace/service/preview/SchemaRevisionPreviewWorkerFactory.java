/*
 * Spring-configured factory that hands out schema-revision preview workers. Every collaborator is
 * injected once through a setter, and each getWorker call builds a new SchemaRevisionPreviewWorker
 * and copies all of them into it, so workers share the same service instances but are otherwise
 * separate objects. The worker and keep-alive services go through the worker constructor, the rest
 * through setters. Setters must have run before the first getWorker call; a collaborator that was
 * never set is passed on as null.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.bin.api.bin.BinaryBundleFetcher;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.WorkerFactory;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilderFactory;
import de.welreren.rs.workspace.service.production.builder.rw.RWProductionBundleBuilderFactory;

public class SchemaRevisionPreviewWorkerFactory extends RSAbstractService
    implements WorkerFactory {

  /**
   * Constructor arguments of every worker; the remaining fields are applied after construction.
   */
  private WorkerService workerService;
  private KeepAliveService keepAliveService;
  private SchemaRevisionPreviewService schemaRevisionPreviewService;
  private DataReaderFactory<StorageItem> dataReaderFactory;
  private DataWriterFactory dataWriterFactory;
  private TXFormService txformService;
  private TXFormRevisionService txformRevisionService;
  private SchemaService schemaService;
  private SchemaRevisionService schemaRevisionService;
  private LibraryService libraryService;
  private LibraryRevisionService libraryRevisionService;
  private ProductionBundleService productionBundleService;
  private BinaryBundleFetcher binaryBundleFetcher;
  private ProductionBundleBuilderFactory builderFactory;
  private RWProductionBundleBuilderFactory rwBuilderFactory;
  private ResourceMergerFactory resourceMergerFactory;
  /**
   * workDir and keepPreviewDir are plain configuration values forwarded unchanged to each worker;
   * this class does not read them itself.
   */
  private String workDir; 
  private boolean keepPreviewDir;
  private FileSystemService fileSystemService;
  
  /**
   * Returns the concrete worker type, narrowing the WorkerFactory signature so callers get the
   * preview worker without a cast. A new instance is built on each call.
   */
  @Override
  public SchemaRevisionPreviewWorker getWorker() {
    // Only the two services passed here are needed at construction; every other collaborator
    // follows through setters before the worker is returned.
    SchemaRevisionPreviewWorker worker = new SchemaRevisionPreviewWorker(this.workerService, this.keepAliveService);
    worker.setSchemaRevisionPreviewService(this.schemaRevisionPreviewService);
    worker.setDataReaderFactory(this.dataReaderFactory);
    worker.setDataWriterFactory(this.dataWriterFactory);
    worker.setSchemaService(this.schemaService);
    worker.setSchemaRevisionService(this.schemaRevisionService);
    worker.setProductionBundleService(this.productionBundleService);
    worker.setBinaryBundleFetcher(this.binaryBundleFetcher);
    worker.setTxformService(this.txformService);
    worker.setTxformRevisionService(this.txformRevisionService);
    worker.setLibraryService(this.libraryService);
    worker.setLibraryRevisionService(this.libraryRevisionService);
    worker.setBuilderFactory(this.builderFactory);
    worker.setRwBuilderFactory(this.rwBuilderFactory);
    worker.setResourceMergerFactory(this.resourceMergerFactory);
    worker.setWorkDir(this.workDir);
    worker.setKeepPreviewDir(this.keepPreviewDir);
    // The worker is returned only after every setter has run, so a caller never receives a partly
    // configured worker.
    worker.setFileSystemService(this.fileSystemService);
    return worker;
  }
    
  /**
   * Injected by Spring like every setter below; a later call changes the value only for workers
   * built afterwards, since each worker received its own reference when it was built.
   */
  public void setWorkerService(WorkerService aWorkerService) {
    this.workerService = aWorkerService;
  }

  public void setKeepAliveService(KeepAliveService aKeepAliveService) {
    this.keepAliveService = aKeepAliveService;
  }

  public void setSchemaRevisionPreviewService(SchemaRevisionPreviewService aSchemaRevisionPreviewService) {
    this.schemaRevisionPreviewService = aSchemaRevisionPreviewService;
  }

  public void setDataWriterFactory(DataWriterFactory aDataWriterFactory) {
    this.dataWriterFactory = aDataWriterFactory;
  }

  /**
   * Typed to StorageItem, so only a reader factory for storage items can be injected.
   */
  public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
    this.dataReaderFactory = aDataReaderFactory;
  }


  public void setTxformService(TXFormService aTxformService) {
    this.txformService = aTxformService;
  }
  
  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    this.txformRevisionService = aTxformRevisionService;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    this.schemaService = aSchemaService;
  }
  
  public void setSchemaRevisionService(
      SchemaRevisionService aSchemaRevisionService) {
    this.schemaRevisionService = aSchemaRevisionService;
  }
  
  public void setLibraryService(LibraryService aLibraryService) {
    this.libraryService = aLibraryService;
  }
  
  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
    this.libraryRevisionService = aLibraryRevisionService;
  }
  
  public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
    this.productionBundleService = aProductionBundleService;
  }

  public void setBinaryBundleFetcher(BinaryBundleFetcher aBinaryBundleFetcher) {
    this.binaryBundleFetcher = aBinaryBundleFetcher;
  }
  
  public void setBuilderFactory(ProductionBundleBuilderFactory aBuilderFactory) {
    this.builderFactory = aBuilderFactory;
  }
  
  public void setWorkDir(String aWorkDir) {
    this.workDir = aWorkDir;
  }
  
  /**
   * Primitive flag, so an unset value reaches workers as false rather than null.
   */
  public void setKeepPreviewDir(boolean aKeepPreviewDir) {
    this.keepPreviewDir = aKeepPreviewDir;
  }
  
  public void setFileSystemService(FileSystemService aFileSystemService) {
    this.fileSystemService = aFileSystemService;
  } 
  
  /**
   * Declared after the other setters but copied in getWorker right after setBuilderFactory;
   * injection order does not matter because nothing is used until getWorker runs.
   */
  public void setRwBuilderFactory(RWProductionBundleBuilderFactory aRwBuilderFactory) {
    this.rwBuilderFactory = aRwBuilderFactory;
  }
  
  public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
    this.resourceMergerFactory = aResourceMergerFactory;
  }
}
