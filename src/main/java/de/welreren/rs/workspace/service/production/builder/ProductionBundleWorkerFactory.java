/*
 * Creates production-bundle workers on demand: each getWorker call constructs a new
 * ProductionBundleWorker and copies every collaborator reference and the work directory held by
 * the factory into it. The factory's fields are filled through its setters and must be set before
 * getWorker is called, because the values are copied at creation time. A worker never reads back
 * from the factory, so a later setter call changes only workers created after it.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.WorkerFactory;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;
import de.welreren.rs.workspace.service.production.builder.rw.RWProductionBundleBuilderFactory;

/**
 * ProductionBundleWorkerRegistry is typed on this class, and getWorker narrows the WorkerFactory
 * return type to ProductionBundleWorker.
 */
public class ProductionBundleWorkerFactory extends RSAbstractService implements WorkerFactory {
  /**
   * These two go into the worker's constructor rather than a setter, since the RSWorker superclass
   * takes them there; workerService is what the worker calls to terminate jobs.
   */
  private WorkerService workerService;
  private KeepAliveService keepAliveService;
  private ProductionBundleService productionBundleService;
  private DataWriterFactory dataWriterFactory;
  private DataReaderFactory<StorageItem> dataReaderFactory;
  private TXFormService txformService;
  private TXFormRevisionService txformRevisionService;
  private SchemaService schemaService;
  private SchemaRevisionService schemaRevisionService;
  private LibraryService libraryService;
  private LibraryRevisionService libraryRevisionService;
  private ProductionBundleBuilderFactory builderFactory;
  private RWProductionBundleBuilderFactory rwBuilderFactory;
  private ResourceMergerFactory resourceMergerFactory;
  /**
   * Copied into each worker; if it is null, every job those workers pick up fails with no work-dir
   * before any termination is reported.
   */
  private String workDir;

  public ProductionBundleWorkerFactory() {
  }

  /**
   * Each call returns a separate worker object, but all workers share the same collaborator
   * instances, since references are passed rather than new objects created.
   */
  @Override
  public ProductionBundleWorker getWorker() {
    ProductionBundleWorker worker = new ProductionBundleWorker(this.workerService, this.keepAliveService);
    worker.setProductionBundleService(this.productionBundleService);
    worker.setDataWriterFactory(this.dataWriterFactory);
    worker.setDataReaderFactory(this.dataReaderFactory);
    worker.setTxformService(this.txformService);
    worker.setTxformRevisionService(this.txformRevisionService);
    worker.setSchemaService(this.schemaService);
    worker.setSchemaRevisionService(this.schemaRevisionService);
    worker.setLibraryService(this.libraryService);
    worker.setLibraryRevisionService(this.libraryRevisionService);
    worker.setBuilderFactory(this.builderFactory);
    worker.setRwBuilderFactory(this.rwBuilderFactory);
    worker.setResourceMergerFactory(this.resourceMergerFactory);
    // Any field never set reaches the worker as null. The worker checks only workDir up front, so
    // the other collaborators fail only when first used during a job.
    worker.setWorkDir(this.workDir);

    return worker;
  }

  /**
   * Takes effect only for workers created after this call; existing workers keep the reference
   * they were given.
   */
  public void setWorkerService(WorkerService aWorkerService) {
    this.workerService = aWorkerService;
  }

  public void setKeepAliveService(KeepAliveService aKeepAliveService) {
    this.keepAliveService = aKeepAliveService;
  }

  public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
    this.productionBundleService = aProductionBundleService;
  }

  public void setDataWriterFactory(DataWriterFactory aDataWriterFactory) {
    this.dataWriterFactory = aDataWriterFactory;
  }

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

  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
    this.schemaRevisionService = aSchemaRevisionService;
  }

  public void setLibraryService(LibraryService aLibraryService) {
    this.libraryService = aLibraryService;
  }

  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
    this.libraryRevisionService = aLibraryRevisionService;
  }

  public void setBuilderFactory(ProductionBundleBuilderFactory aBuilderFactory) {
    this.builderFactory = aBuilderFactory;
  }

  public void setWorkDir(String aWorkDir) {
    this.workDir = aWorkDir;
  }

  public void setRwBuilderFactory(RWProductionBundleBuilderFactory aRwBuilderFactory) {
    this.rwBuilderFactory = aRwBuilderFactory;
  }

  public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
    this.resourceMergerFactory = aResourceMergerFactory;
  }
}
