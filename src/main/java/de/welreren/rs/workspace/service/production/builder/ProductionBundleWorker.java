/*
 * Builds a production bundle as a job worker. doWork reads the bundle ID from the job's
 * PRODUCTION-BUNDLE-ID property, loads the bundle and hands it to generateBuild. generateBuild
 * resolves the schema, libraries, txform and their revisions through the injected services and
 * checks that the txform revision's data file exists. It then runs two builders into a fresh
 * directory under workDir, zips that directory and submits the zip through a data writer. Once
 * past the work-dir check, the worker service gets one terminate call carrying the item ID,
 * validation messages and rs directory name, or the error details.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.util.FileUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.worker.KeepAliveService;
import de.welreren.rs.job.api.worker.RSWorkResponse;
import de.welreren.rs.job.api.worker.RSWorker;
import de.welreren.rs.job.api.worker.RSWorkerCapability;
import de.welreren.rs.job.api.worker.WorkerService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSProductionBundle;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;
import de.welreren.rs.workspace.service.production.builder.rw.RWProductionBundleBuilderFactory;
import de.welreren.rs.workspace.service.production.context.ProductionBundleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ProductionBundleWorker extends RSWorker {
  /**
   * Shared by every worker instance. Its single capability matches jobs whose realm equals
   * PRODUCTION-BUNDLE ignoring case, so a realm of production-bundle is taken as well.
   */
  private static final Set<RSWorkerCapability> CAPABILITIES = new HashSet<RSWorkerCapability>();
  static {
    CAPABILITIES.add(new RSWorkerCapability("PRODUCTION-BUNDLE") {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean match(RSJob aJob) {
        // Calling equalsIgnoreCase on the literal means a job with a null realm simply does not
        // match instead of throwing.
        return "PRODUCTION-BUNDLE".equalsIgnoreCase(aJob.getRealm());
      }
    });
  }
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
   * Parent directory for the per-build directories; doWork refuses to run while it is null.
   */
  private String workDir;

  public ProductionBundleWorker(WorkerService aWorkerService, KeepAliveService aKeepAliveService) {
    super(CAPABILITIES, aWorkerService, aKeepAliveService);
  }

  /**
   * Returns the stored item ID together with the production builder's context. A missing entity
   * stops the build before any file is created, and the finally block removes the temporary files
   * whether the build succeeds or fails.
   */
  private ProductionBundleBuild generateBuild(RSProductionBundle aBundle) throws Exception {
    log.info(new StringBuilder("start generating data for production-bundle[").append(aBundle.getID())
        .append("]").toString());

    // Declared outside the try so the finally block can reach them; each stays null if the failure
    // happens before it is created.
    File tempDir = null;
    File tempDirFile = null;
    File zipFile = null;

    try {
      // A null from any lookup is treated as an unknown ID and becomes an RSUnknownEntityException
      // naming the entity kind and the ID, which doWork then reports through its code.
      RSSchema schema = schemaService.getByID(aBundle.getSchema());
      if (schema == null) {
        throw new RSUnknownEntityException("schema", aBundle.getSchema());
      }

      RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(aBundle.getSchemaRevision());
      if (schemaRevision == null) {
        throw new RSUnknownEntityException("schema-revision", aBundle.getSchemaRevision());
      }

      // Libraries and library revisions are resolved into two separate lists, each in the order of
      // the bundle's ID list; the first unknown ID aborts the build.
      List<RSLibrary> libraries = new ArrayList<RSLibrary>();
      for (String next : aBundle.getLibraries()) {
        RSLibrary library = libraryService.getByID(next);
        if (library == null) {
          throw new RSUnknownEntityException("library", next);
        }
        libraries.add(library);
      }

      List<RSRevision<RSLibraryContent>> libraryRevisions = new ArrayList<RSRevision<RSLibraryContent>>();
      for (String next : aBundle.getLibraryRevisions()) {
        RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(next);
        if (libraryRevision == null) {
          throw new RSUnknownEntityException("library-revision", next);
        }
        libraryRevisions.add(libraryRevision);
      }

      RSTXForm txform = txformService.getByID(aBundle.getTxform());
      if (txform == null) {
        throw new RSUnknownEntityException("txform", aBundle.getTxform());
      }

      RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(aBundle.getTxformRevision());
      if (txformRevision == null) {
        throw new RSUnknownEntityException("txform-revision", aBundle.getTxformRevision());
      }

      // A revision without content or data locator cannot supply tx data, so the build stops with
      // an error code that doWork passes on as ERROR-CODE.
      if (txformRevision.getContent() == null || txformRevision.getContent().getDataLocator() == null) {
        throw new RSException("no datalocator for txformrevision[{{txr}}]")
            .code("rs.production-bundle.txform-revision.empty-data").add("txr", aBundle.getTxformRevision());
      }

      // The reader maps the data locator to a local file, which must exist because it is handed to
      // the production builder below.
      DataReader<StorageItem> txformRevisionReader = dataReaderFactory.getReader(null);
      File txDataFile = txformRevisionReader.getFile(txformRevision.getContent().getDataLocator());
      if (!txDataFile.exists()) {
        throw new RSException("tx-data-file does not exist[{{path}}]").code(
            "rs.production-bundle.txform-revision.unknown-data-file").add("path",
            txDataFile.getAbsolutePath());
      }

      // the temp file only provides a unique name for the directory below the work-dir
      tempDirFile = File.createTempFile("tempdir", "");
      // The directory gets the temp file's name under workDir, so a temp file named tempdir123
      // yields workDir/tempdir123.
      tempDir = new File(workDir, tempDirFile.getName());
      tempDir.mkdirs();

      // Runs before the merger and both builders receive schemaRevision, so whatever it binds is
      // already in place for them.
      ExtensionPointHelper.bindExtensionToDefaultTargets(schemaRevision);

      // One merger instance is shared by both builders.
      ResourceMerger resourceMerger = this.resourceMergerFactory.getResourceMerger(schemaRevision, txformRevision,
          libraryRevisions);

      // Runs with the production hint; its context carries the validation messages and rs
      // directory name that doWork reports.
      ProductionBundleContext context = this.builderFactory.getBuilder(tempDir,
          txDataFile,
          "production-bundle:" + aBundle.getID(),
          schema,
          schemaRevision,
          libraries,
          libraryRevisions,
          txform,
          txformRevision,
          resourceMerger).build(ProductionBundleBuilderHint.productionHint());

      // Gets the same tempDir and runs after the production builder, so the zip below covers both
      // builders' output; its return value is not kept.
      this.rwBuilderFactory.getBuilder(tempDir,
          aBundle.getID(),
          schema,
          schemaRevision,
          libraries,
          libraryRevisions,
          txform,
          txformRevision,
          resourceMerger).build();

      // The zip is created in the default temp location rather than inside tempDir, so the archive
      // does not try to include itself.
      zipFile = File.createTempFile("temp", ".zip");
      ZipUtil.zip(tempDir, zipFile);

      DataWriter writer = this.dataWriterFactory.createWriter(null);
      // The returned item ID is what doWork reports as RESULT-DATA.
      String itemID = writer.submit(zipFile, new Properties());

      log.info(new StringBuilder("stored data[").append(itemID).append("] for production-bundle[")
          .append(aBundle.getID()).append("]").toString());

      return new ProductionBundleBuild(itemID, context);
    } finally {
      // Runs on success too: once submit has returned, the local directory, the name-giving temp
      // file and the zip are no longer needed here.
      FileUtil.deleteSilently(tempDir);
      FileUtil.deleteSilently(tempDirFile);
      FileUtil.deleteSilently(zipFile);
    }
  }

  /**
   * Errors are caught and recorded rather than rethrown, so the caller of doWork sees a normal
   * return and learns the outcome only through the TERMINATED property.
   */
  @Override
  protected void doWork(RSWorkResponse aResponse) throws Exception {
    // Checked before the try, so a missing work dir throws without terminate ever being called for
    // the job.
    if (workDir == null) {
      throw new RuntimeException("no work-dir");
    }

    String productionBundleID = aResponse.job.getProperty("PRODUCTION-BUNDLE-ID");

    RSProperties p = new RSProperties();
    // Defaults reported when the build fails: no result data, an empty message list and the rs
    // directory name rs.
    String resultData = null;
    List<RSValidationMessage> messages = new ArrayList<RSValidationMessage>();
    String rsDirname = "rs";

    try {
      RSProductionBundle loaded = productionBundleService.getByID(productionBundleID);
      if (loaded == null) {
        throw new RSUnknownEntityException("production-bundle", productionBundleID);
      }

      // By the time this returns or throws, generateBuild has already removed its temporary files.
      ProductionBundleBuild build = this.generateBuild(loaded);
      log.info(new StringBuilder("production-bundle[").append(productionBundleID).append("] data[").append(
          build.result).append("] generated").toString());

      resultData = build.result;
      // Messages and rs directory name come from the production builder's context, not from the
      // second builder.
      messages = build.context.getMessages();
      rsDirname = build.context.getRsDirname();

      p.setProperty("TERMINATED", "OK");
      log.info(new StringBuilder("production-bundle-worker[").append(productionBundleID).append("] terminated")
          .toString());
    } catch (Exception e) {
      log.error(new StringBuilder("error during production-bundle[").append(productionBundleID).append(
          "] data generation: ").append(e.getMessage()).toString(), e);

      // Validation failures pass their messages on through VALIDATION-MESSAGES instead of the
      // empty default.
      if (e instanceof RSValidationException) {
        messages = ((RSValidationException) e).getMessages();
      }

      // RSException details are copied so the receiver of the termination can see the error code,
      // its template and the template's properties.
      if (e instanceof RSException) {
        p.setProperty("ERROR-CODE", ((RSException) e).getCode());
        p.setProperty("ERROR-TEMPLATE", ((RSException) e).getTemplate());
        p.put("ERROR-PROPERTIES", ((RSException) e).getProperties());
      }

      p.setProperty("TERMINATED", "ERROR");
      p.setProperty("ERROR", e.getMessage());
      // The return still runs the finally block, so these error properties are sent with
      // terminate.
      return;
    } finally {
      // These keys are set for both outcomes; on failure they hold the defaults, or the validation
      // messages taken from the exception.
      p.put("RESULT-DATA", resultData);
      p.put("VALIDATION-MESSAGES", messages);
      p.put("rs-dir-name", rsDirname);
      this.workerService.terminate(aResponse.job.getID(), p);
    }
  }

  /**
   * These setters are called by ProductionBundleWorkerFactory.getWorker, which copies its own
   * settings into each new worker.
   */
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
  
  public void setRwBuilderFactory(RWProductionBundleBuilderFactory aRwBuilderFactory) {
    this.rwBuilderFactory = aRwBuilderFactory;
  }

  public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
    this.resourceMergerFactory = aResourceMergerFactory;
  }

  public void setWorkDir(String aWorkDir) {
    this.workDir = aWorkDir;
  }
}
