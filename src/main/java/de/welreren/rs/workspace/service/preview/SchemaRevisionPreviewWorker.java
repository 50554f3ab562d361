/*
 * Runs schema-revision preview jobs. For each job it fills a temporary preview folder, either by
 * unzipping a stored production bundle or by building a bundle from a schema revision, its library
 * revisions and its txform revision. It then selects an environment descriptor, merges a fetched
 * binary bundle into the folder when the tx API version is above 0.0.1, and executes the bundle on
 * the chosen test data. Log and result files are stored through a data writer, and their item IDs
 * are reported when the job is terminated, together with status, error details, validation
 * messages and the rs directory name. doWork calls generatePreview, which drives every later step;
 * PreviewGenerationResult carries context, API version, descriptors and stored IDs between those
 * steps.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.bin.BinaryBundleFetcher;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.VersionComparator;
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
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.data.DataWriter;
import de.welreren.rs.workspace.api.data.DataWriterFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;
import de.welreren.rs.workspace.api.production.ProductionBundleService;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContentStatus;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.api.txform.TXFormTestData;
import de.welreren.rs.workspace.api.validation.RSValidationException;
import de.welreren.rs.workspace.service.FolderMerger;
import de.welreren.rs.workspace.service.LoggingFolderMergerCallback;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;
import de.welreren.rs.workspace.service.production.builder.ExtensionPointHelper;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilder;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilderFactory;
import de.welreren.rs.workspace.service.production.builder.ProductionBundleBuilderHint;
import de.welreren.rs.workspace.service.production.builder.rw.RWProductionBundleBuilderFactory;
import de.welreren.rs.workspace.service.production.context.ProductionBundleContext;
import de.welreren.rs.workspace.service.production.runtime.ProductionBundleRuntime;
import de.welreren.rs.workspace.service.txform.ProductionBundleEnvironmentParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Hands its capability set to RSWorker; the log and workerService used below are not declared here
 * and so come from that superclass.
 */
public class SchemaRevisionPreviewWorker extends RSWorker {

  /**
   * Static and shared by every instance. Its single capability matches a job whose realm equals
   * "SCHEMA-REVISION-PREVIEW" ignoring case, so a realm of "schema-revision-preview" also matches.
   */
  private static final Set<RSWorkerCapability> CAPABILITIES = new HashSet<>();
  static {
    CAPABILITIES.add(new RSWorkerCapability("SCHEMA-REVISION-PREVIEW"){
      // Fixes the serialized form version of this anonymous capability subclass.
      private static final long serialVersionUID = 1L;

      @Override public boolean match(RSJob aJob) {
        return "SCHEMA-REVISION-PREVIEW".equalsIgnoreCase(aJob.getRealm());
      }});
  }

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
   * Base folder under which the preview and bin folders are created; doWork refuses to run while
   * it is null.
   */
  private String workDir;
  private FileSystemService fileSystemService;
  /**
   * When true, the preview folder stays on disk even after a valid return code; folders from runs
   * with an invalid return code or an exception are never removed here.
   */
  private boolean keepPreviewDir;

  public SchemaRevisionPreviewWorker(WorkerService aWorkerService, KeepAliveService aKeepAliveService) {
    super(CAPABILITIES, aWorkerService, aKeepAliveService);
  }

  /**
   * Finds the file passed to the runtime as input. It first looks for test data of the preview's
   * name in the schema revision content and locates it under the preview folder using the
   * context's rs directory name. Failing that, it falls back to the txform revision's test data,
   * which must exist and carry a path. If the context has no schema revision or no content, result
   * stays null and the final check throws.
   */
  private File getInputDataFile(RSSchemaRevisionPreview aPreview,ProductionBundleContext aContext,File aPreviewDir) throws Exception {
    if(null==aPreview) throw new Exception("illegal null-preview");
    File result=null;

    // A missing schema revision or missing content skips both lookups, so only the null check at
    // the end reports the problem.
    if(null!=aContext.getSchemaRevision() && null!=aContext.getSchemaRevision().getContent()) {
      SchemaTestData schemaTestData = aContext.getSchemaRevision().getContent().getTestData(aPreview.getTestData());
      if(null!=schemaTestData) {
        result = ProductionBundleBuilder.getSchemaTestDataFile(aPreviewDir,aContext.getRsDirname(),schemaTestData.getName());
        log.info("preview testdata["+aPreview.getTestData()+"] from "+
          "schema-revision["+aContext.getSchemaRevision().getID()+" located at["+result.getAbsolutePath()+"]");
      }
      else {
        // Reached only when the schema revision has no test data of that name; the txform revision
        // must then be present with content.
        if(null!=aContext.getTxformRevision() && null!=aContext.getTxformRevision().getContent()) {
          TXFormTestData txformTestData = aContext.getTxformRevision().getContent().getTestData(aPreview.getTestData());
          // The name is unknown to both the schema revision and the txform revision.
          if(null==txformTestData) throw new RSException("unknown test-data[{{td}}]").code("rs.schema-revision-preview.test-data.unknown").add("td",aPreview.getTestData());
          if(null==txformTestData.getPath()) {
            throw new RSException("test-data[{{td}}] from txform-revision[{{tx}}] has no path")
            .code("rs.schema-revision-preview.test-data.empty-path")
            .add("td",aPreview.getTestData())
            .add("tx",aContext.getTxformRevision().getID());
          }
          // The stored path is turned into a file with the preview folder, which already holds the
          // unzipped or built bundle.
          result = txformTestData.getPathAsFile(aPreviewDir);

          log.info("preview testdata["+aPreview.getTestData()+"] from "+
            "txform-revision["+aContext.getTxformRevision().getID()+" located at["+result.getAbsolutePath()+"]");
        }
        else throw new RSException("can not load test-data[{{td}}] -> missing txform-revision[{{tx}}]")
          .code("rs.schema-revision-preview.test-data.unknown-txform-revision")
          .add("td", aPreview.getTestData())
          .add("tx",aContext.getSchemaRevision().getContent().getTxformRevision());
      }
    }

    // Also covers the branch where the schema revision lookup was skipped; the reported ID is null
    // when the context has no schema revision.
    if(null==result) throw new RSException("can not load test-data[{{td}}] -> probably missing schema-revision[{{sr}}]")
      .code("rs.schema-revision-preview.test-data.unknown-schema-revision")
      .add("td", aPreview.getTestData())
      .add("sr", null==aContext.getSchemaRevision()?null:aContext.getSchemaRevision().getID());
    return result;
  }

  /**
   * Fills the preview folder from an already built production bundle. The bundle must exist, have
   * a data locator and a data file on disk, which is unzipped into the folder. A new context is
   * then rebuilt from the IDs recorded on the bundle.
   */
  private void generateProductionBundlePreviewFolder(String aProductionBundle,File aPreviewDir,PreviewGenerationResult aResult) throws Exception {
    RSProductionBundle bundle = productionBundleService.getByID(aProductionBundle);
    if(null==bundle) throw new RSUnknownEntityException("production-bundle",aProductionBundle);
    if(null==bundle.getDataLocator()) {
      throw new RSException("missing data for production-bundle[{{pb}}]").
      code("rs.schema-revision-preview.production-bundle.empty-data").
      add("pb",aProductionBundle);
    }

    DataReader<StorageItem> productionBundleReader = dataReaderFactory.getReader(null);
    File productionBundleFile = productionBundleReader.getFile(bundle.getDataLocator());
    if(!productionBundleFile.exists()) {
      throw new RSException("data-file[{{path}}] for production-bundle[{{pb}}] does not exist").
      code("rs.schema-revision-preview.production-bundle.unknown-data-file").
      add("path",productionBundleFile.getAbsolutePath()).
      add("pb",aProductionBundle);
    }

    // After this the preview folder holds exactly what the stored bundle archive contains, plus
    // whatever the folder already held.
    ZipUtil.unzip(productionBundleFile,aPreviewDir);

    ProductionBundleContext context = new ProductionBundleContext();
    List<RSRevision<RSLibraryContent>> libraryRevisions = new ArrayList<>();
    // Every library revision ID must resolve, or the whole preview fails with
    // RSUnknownEntityException.
    for(String nextID: bundle.getLibraryRevisions()) {
      RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(nextID);
      if(null==libraryRevision) throw new RSUnknownEntityException("library-revision",nextID);
      libraryRevisions.add(libraryRevision);
    }
    context.setLibraryRevisions(libraryRevisions);
    // Unlike the library revisions, these three lookups are not checked, so an ID that does not
    // resolve leaves a null field in the context. A null schema revision then surfaces in
    // getInputDataFile.
    context.setTxformRevision(txformRevisionService.getByID(bundle.getTxformRevision()));
    context.setSchema(schemaService.getByID(bundle.getSchema()));
    context.setSchemaRevision(schemaRevisionService.getByID(bundle.getSchemaRevision()));
    // getInputDataFile uses this name to locate schema test data, and doWork reports it back under
    // the same key.
    context.setRsDirname(bundle.getProperty("rs-dir-name"));

    // The raw cast throws ClassCastException if the stored value is not a List; a missing entry
    // gives null messages.
    context.setMessages((List)bundle.getProperties().get("VALIDATION-MESSAGES"));
    aResult.setContext(context);

    // A bundle without an API version leaves this null, which makes generatePreview fall back to
    // the legacy 0.0.1 descriptors.
    aResult.setTxApiVersion(bundle.getTxApiVersion());
    aResult.setEnvironmentDescriptors(bundle.getEnvironmentDescriptors());
  }

  /**
   * Builds the bundle into the preview folder from the preview's schema revision. Every referenced
   * entity (schema, library revisions and libraries, txform revision and txform) must resolve, or
   * RSUnknownEntityException names the missing one. The txform content must be ANALYZED and point
   * to an existing data file.
   */
  private void generateSchemaRevisionPreviewFolder(RSSchemaRevisionPreview aPreview,File aPreviewDir,PreviewGenerationResult aResult) throws Exception {
    RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID(aPreview.getSchemaRevision());
    if(null==schemaRevision) throw new RSUnknownEntityException("schema-revision",aPreview.getSchemaRevision());

    RSSchema schema = schemaService.getByID(schemaRevision.getDescriptor());
    if(null==schema) throw new RSUnknownEntityException("schema",schemaRevision.getDescriptor());

    if(null==schemaRevision.getContent()) throw new RSException("schema-revision has no content");

    // Deduplicates libraries by ID while keeping every revision. For example, revisions r1 and r2
    // of library L give libraries [L] and libraryRevisions [r1, r2]. Order follows first
    // appearance.
    Set<String> librarySet = new HashSet<>();
    List<RSRevision<RSLibraryContent>> libraryRevisions = new ArrayList<>();
    List<RSLibrary> libraries = new ArrayList<>();
    for(String nextID: schemaRevision.getContent().getLibraryRevisions()) {
      RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID(nextID);
      if(null==libraryRevision) throw new RSUnknownEntityException("library-revision",nextID);

      RSLibrary library = libraryService.getByID(libraryRevision.getDescriptor());
      if(null==library) throw new RSUnknownEntityException("library",libraryRevision.getDescriptor());

      if(librarySet.add(library.getID())) {
        libraries.add(library);
      }

      libraryRevisions.add(libraryRevision);
    }

    RSRevision<RSTXFormContent> txformRevision = txformRevisionService.getByID(schemaRevision.getContent().getTxformRevision());
    if(null==txformRevision) throw new RSUnknownEntityException("txform-revision",schemaRevision.getContent().getTxformRevision());

    RSTXForm txform = txformService.getByID(txformRevision.getDescriptor());
    if(null==txform) throw new RSUnknownEntityException("txform",txformRevision.getDescriptor());

    if(null==txformRevision.getContent()) throw new RSException("no content for txformrevision["+schemaRevision.getContent().getTxformRevision()+"]");

    // Content in any status other than ANALYZED aborts the preview with the status and revision ID
    // in the error.
    if(!RSTXFormContentStatus.ANALYZED.equals(txformRevision.getContent().getStatus())) {
      RSException e = new RSException("txform-revision-content in status[{{status}}] for txform-revision[{{id}}]");
      e.code("rs.schema-revision-preview.txform-revision.invalid-content-status");
      e.add("status",txformRevision.getContent().getStatus().toString());
      e.add("id",txformRevision.getID());
      throw e;
    }

    if(null==txformRevision.getContent().getDataLocator()) {
      throw new RSException("no datalocator for txformrevision[{{txr}}]").
      code("rs.schema-revision-preview.txform-revision.empty-data").
      add("txr",schemaRevision.getContent().getTxformRevision());
    }

    // The data file of the txform revision is handed to the builder below, so it has to exist
    // before any building starts.
    DataReader<StorageItem> txformRevisionReader = dataReaderFactory.getReader(null);
    File txDataFile = txformRevisionReader.getFile(txformRevision.getContent().getDataLocator());
    if(!txDataFile.exists()) {
      throw new RSException("tx-data-file does not exist[{{path}}]").
      code("rs.schema-revision-preview.txform-revision.unknown-data-file").
      add("path",txDataFile.getAbsolutePath());
    }

    // Called on the schema revision before the resource merger is created from it, so the merger
    // is built from the revision as it stands after this call.
    ExtensionPointHelper.bindExtensionToDefaultTargets(schemaRevision);
    ResourceMerger resourceMerger = resourceMergerFactory.getResourceMerger(schemaRevision, txformRevision, libraryRevisions);

    // The preview hint carries the test-data name into the build. The returned context is what
    // getInputDataFile and doWork read later, including its messages and rs directory name.
    ProductionBundleContext context = builderFactory.getBuilder(aPreviewDir,txDataFile,
      "schema-revision-preview:"+aPreview.getID(),
      schema, schemaRevision,
      libraries, libraryRevisions,
      txform, txformRevision, resourceMerger).build(
        ProductionBundleBuilderHint.previewHint(aPreview.getTestData())
      );
    aResult.setContext(context);

    // Runs a second builder on the same folder, after the first one and with the same resource
    // merger; its return value is not kept.
    rwBuilderFactory.getBuilder(aPreviewDir, aPreview.getID(),
      schema, schemaRevision, libraries, libraryRevisions,
      txform, txformRevision, resourceMerger).build();

    // The API version and descriptors come from the txform content here, not from a stored bundle.
    aResult.setTxApiVersion(txformRevision.getContent().getApiVersion());
    aResult.setEnvironmentDescriptors(txformRevision.getContent().getEnvironmentDescriptors());
  }

  /**
   * Drives one preview run and returns its stored log and result IDs. An exception propagates to
   * doWork after the name-reserving temp file is removed; the preview folder itself is left in
   * place.
   */
  private PreviewGenerationResult generatePreview(RSSchemaRevisionPreview aPreview) throws Exception {
    log.info("start generating data for schema-revision-preview["+aPreview.getID()+"]");
    File previewDir=null;
    File previewDirFile=null;
    try {

      PreviewGenerationResult result = new PreviewGenerationResult();

      // The temp file only reserves a unique name. The real folder is created under workDir with
      // that name, e.g. temp file preview123 gives workDir/preview123, and the temp file is
      // deleted in finally.
      previewDirFile = File.createTempFile("preview","");
      previewDir = new File(workDir,previewDirFile.getName());
      previewDir.mkdirs();

      // A PRODUCTION-BUNDLE property on the preview switches from building the bundle to unzipping
      // an existing one.
      String productionBundle=aPreview.getProperty("PRODUCTION-BUNDLE");
      if(null!=productionBundle) {
        generateProductionBundlePreviewFolder(productionBundle, previewDir, result);
      } else {
        generateSchemaRevisionPreviewFolder(aPreview, previewDir, result);
      }

      // get environment descriptors
      String txApiVersion = result.getTxApiVersion();
      List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors = result.getEnvironmentDescriptors();
      // With no version, the descriptors are parsed from the preview folder's contents as version
      // 0.0.1, replacing whatever the result held. The result getter never returns null, so the
      // other branch at worst passes an empty list to select.
      if(null==txApiVersion ) {
        txApiVersion = "0.0.1";
        environmentDescriptors = ProductionBundleEnvironmentParser.parseVersion_0_0_1(previewDir);
        log.warn("no tx-api-version -> created legacy environment descriptors for tx-api-version["+txApiVersion+"]");
      }

      // select returns null when none of the descriptors fits; the error then reports the JVM's
      // os.name property.
      RSProductionBundleEnvironmentDescriptor environmentDescriptor = RSProductionBundleEnvironmentDescriptor.select(environmentDescriptors);
      if(null==environmentDescriptor) throw new RSException("can not get environment-descriptor for: {{os}}").code("rs.schema-revision-preview.invalid-os").add("os",System.getProperty("os.name"));
      // merge bin-folder with preview folder
      environmentDescriptor = mergeWithBinaryBundle(txApiVersion,environmentDescriptor,previewDir);

      // run preview
      ProductionBundleRuntime runtime = new ProductionBundleRuntime();
      // The descriptor comes from mergeWithBinaryBundle, so its command line is already rewritten
      // or rebuilt, and the binary files already sit in the preview folder.
      runtime.setDescriptor(environmentDescriptor);
      runtime.setWorkDir(previewDir);
      // The input file is resolved only after the bundle fetch and merge, so unknown test data
      // fails at this point without executing anything.
      runtime.setInput(getInputDataFile(aPreview, result.getContext(), previewDir));

      runtime.execute();
      // Return code and validity come from the runtime; doWork rejects the run later if the code
      // is invalid, but the files below are still stored first.
      result.setReturnCode(runtime.getReturnCode());
      result.setReturnCodeValid(runtime.isReturnCodeValid());

      // Each log file becomes its own stored item with empty properties, and IDs are kept in the
      // order the runtime lists the files.
      for(File nextFile: runtime.getLogFiles()) {
        DataWriter writer = dataWriterFactory.createWriter(null);
        String itemID = writer.submit(nextFile, new Properties());
        log.info("stored log-data["+itemID+"] for schema-revision-preview["+aPreview.getID()+"]");
        result.addLog(itemID);
      }

      // Result files are stored the same way; doWork treats an empty list here as a failed
      // preview.
      for(File nextFile: runtime.getResultFiles()) {
        DataWriter writer = dataWriterFactory.createWriter(null);
        String itemID = writer.submit(nextFile, new Properties());
        log.info("stored result-data["+itemID+"] for schema-revision-preview["+aPreview.getID()+"]");
        result.addResult(itemID);
      }

      // The folder is removed only when the return code is valid and keepPreviewDir is false; any
      // other outcome leaves it on disk.
      if(result.isReturnCodeValid() && !keepPreviewDir) {
        fileSystemService.safeRemove(previewDir);
      }

      return result;
    } finally {
      // Removes just the temp file that reserved the folder name, on success and on failure alike.
      fileSystemService.safeRemove(previewDirFile);
    }
  }

  /**
   * Adjusts the given descriptor in place and returns that same object. For versions above 0.0.1
   * it also copies a fetched binary bundle into aMergeDestination.
   */
  private RSProductionBundleEnvironmentDescriptor mergeWithBinaryBundle(String aTxApiVersion,RSProductionBundleEnvironmentDescriptor aDescriptor, File aMergeDestination) throws Exception {
    File binDir=null;
    File binDirFile=null;
    try {
      // Uses the same temp-name trick as the preview folder; both the temp file and the bin folder
      // are removed in finally, after their contents were merged into the destination.
      binDirFile = File.createTempFile("bin","");
      binDir = new File(workDir,binDirFile.getName());
      binDir.mkdirs();

      // tx-api-version <= 0.0.1 keeps the legacy command-line,
      // newer versions fetch a binary bundle and build the command-line from it
      if(new VersionComparator().compare(aTxApiVersion,"0.0.1")<=0) {
        // replace ${testData} with ${inputdata} in command-line
        aDescriptor.setCommandLine(aDescriptor.getCommandLine().replace("${testData}","${inputdata}"));
        // Example: version "0.0.1" compares equal and takes this branch, while "1.0.0" compares
        // greater and fetches a binary bundle. In this branch the params are set to an empty
        // string, and the ${testData} placeholder in the command line has been renamed to
        // ${inputdata}.
        aDescriptor.setParams("");
      }
      else {
        // In the newer format the command line is built from the fetched bundle below, so a preset
        // one only triggers a warning and is then replaced.
        if(null!=aDescriptor.getCommandLine()) log.warn("command-line may not be set");
        // build a binary-bundle-query from the descriptor
        RSBinaryBundleQuery query=new RSBinaryBundleQuery();
        // The query is built from the descriptor's name, version and platform only.
        query.setName(aDescriptor.getName());
        query.setVersion(aDescriptor.getVersion());
        query.setPlatform(aDescriptor.getPlatform());
        // Downloads into binDir, which is removed in finally, so the merge below must copy
        // everything needed before the method returns.
        RSBinaryBundleFetchResult result = binaryBundleFetcher.fetchRecentBinaryBundle(binDir, query, null);

        // Files of the binary bundle are copied into the preview folder, and each merge step is
        // logged through the callback.
        new FolderMerger().mergeFolder(result.getBinaryBundleDir(),aMergeDestination,new LoggingFolderMergerCallback(log));

        // redirect existing command-line
        aDescriptor.buildCommandLine(result.getBinaryBundle());
      }

      return aDescriptor;
    }
    finally {
      // Both cleanups run even when the fetch or merge throws.
      fileSystemService.safeRemove(binDirFile);
      fileSystemService.safeRemove(binDir);
    }
  }

  /**
   * Entry point for one job. It looks up the preview named by the job's SCHEMA-REVISION-PREVIEW-ID
   * property, generates it and checks return code and results. It then always terminates the job
   * with a property set describing success or failure.
   */
  @Override
  protected void doWork(RSWorkResponse aResponse) throws Exception {
    // Thrown before the try block, so in this case the job is not terminated through
    // workerService.
    if(null==workDir) throw new RuntimeException("no work-dir");
    String previewID = aResponse.job.getProperty("SCHEMA-REVISION-PREVIEW-ID");

    RSProperties p = new RSProperties();
    PreviewGenerationResult result=null;
    List<RSValidationMessage> messages = new ArrayList<>();
    // Defaults reported when generation fails before a context exists: no messages and directory
    // name "rs".
    String rsDirname = "rs";
    try {
      RSSchemaRevisionPreview preview = schemaRevisionPreviewService.getByID(previewID);
      if(null==preview) throw new RSUnknownEntityException("schema-revision-preview",previewID);

      result = generatePreview(preview);
      // Copied before the checks below, so messages and directory name are reported even when the
      // return code is invalid or there are no results.
      messages = result.getContext().getMessages();
      rsDirname = result.getContext().getRsDirname();
      if(!result.isReturnCodeValid()) throw new RSException("preview-return-code invalid: {{rc}}").
        code("rs.schema-revision-preview.invalid-return-code").
        add("rc",String.valueOf(result.getReturnCode()));
      // A run with a valid code but no stored result files still counts as an error.
      if(result.getResults().isEmpty()) throw new RSException("preview-process did not produce any result-files").code("rs.schema-revision-preview.empty-result");

      log.info("schema-revision-preview["+previewID+"] generated: "+result.toString());
      p.setProperty("TERMINATED","OK");
      log.info("schema-revision-preview-worker["+previewID+"] terminated");
    } catch (Exception e) {
      log.error("error during schema-revision-preview["+previewID+"] data generation: "+e.getMessage(), e);
      // Validation exceptions replace any messages already taken from the context.
      if(e instanceof RSValidationException) {
        messages = ((RSValidationException)e).getMessages();
      }
      // For RSException the code, template and template properties are reported, so the failure
      // can be shown with its parameters.
      if(e instanceof RSException) {
        p.setProperty("ERROR-CODE", ((RSException)e).getCode());
        p.setProperty("ERROR-TEMPLATE", ((RSException)e).getTemplate());
        p.put("ERROR-PROPERTIES", ((RSException)e).getProperties());
      }
      p.setProperty("TERMINATED", "ERROR");
      p.setProperty("ERROR", e.getMessage());
    }
    finally {
      // Messages and directory name are always written, also after an error; the values come from
      // the defaults or from whatever was set before the failure.
      p.put("VALIDATION-MESSAGES",messages);
      p.put("rs-dir-name", rsDirname);
      // result stays null when generatePreview itself threw, so no data IDs are reported then.
      if(null!=result) {
        int cnt=0;
        for(String nextID: result.getResults()) {
          // Key naming: the first ID uses the bare key and later ones get an index, so three
          // results give PREVIEW-DATA, PREVIEW-DATA-1, PREVIEW-DATA-2.
          p.put(cnt>0?"PREVIEW-DATA-"+cnt:"PREVIEW-DATA",nextID);
          cnt++;
        }
        cnt=0;
        for(String nextID: result.getLogs()) {
          p.put(cnt>0?"LOG-DATA-"+cnt:"LOG-DATA",nextID);
          cnt++;
        }
      }
      // Runs once for every job that got past the work-dir check, whether it succeeded or failed.
      workerService.terminate(aResponse.job.getID(), p);
    }
  }

  /**
   * Collaborators are injected through these setters without null checks; each one used on the
   * path a job takes must be set before doWork runs.
   */
  public void setSchemaRevisionPreviewService(SchemaRevisionPreviewService aSchemaRevisionPreviewService) {
    schemaRevisionPreviewService=aSchemaRevisionPreviewService;
  }

  public void setDataWriterFactory(DataWriterFactory aDataWriterFactory) {
    dataWriterFactory=aDataWriterFactory;
  }

  public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
    dataReaderFactory=aDataReaderFactory;
  }

  public void setTxformService(TXFormService aTxformService) {
    txformService=aTxformService;
  }

  public void setTxformRevisionService(TXFormRevisionService aTxformRevisionService) {
    txformRevisionService=aTxformRevisionService;
  }

  public void setSchemaService(SchemaService aSchemaService) {
    schemaService=aSchemaService;
  }

  public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
    schemaRevisionService=aSchemaRevisionService;
  }

  public void setLibraryService(LibraryService aLibraryService) {
    libraryService=aLibraryService;
  }

  public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
    libraryRevisionService=aLibraryRevisionService;
  }

  public void setProductionBundleService(ProductionBundleService aProductionBundleService) {
    productionBundleService=aProductionBundleService;
  }

  public void setBinaryBundleFetcher(BinaryBundleFetcher aBinaryBundleFetcher) {
    binaryBundleFetcher=aBinaryBundleFetcher;
  }

  public void setBuilderFactory(ProductionBundleBuilderFactory aBuilderFactory) {
    builderFactory=aBuilderFactory;
  }

  public void setRwBuilderFactory(RWProductionBundleBuilderFactory aRwBuilderFactory) {
    rwBuilderFactory=aRwBuilderFactory;
  }

  public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
    resourceMergerFactory=aResourceMergerFactory;
  }

  /**
   * Read on every preview; a null value makes doWork throw before any lookup.
   */
  public void setWorkDir(String aWorkDir) {
    workDir=aWorkDir;
  }

  public void setFileSystemService(FileSystemService aFileSystemService) {
    fileSystemService=aFileSystemService;
  }

  /**
   * Controls whether a successful run's preview folder survives cleanup in generatePreview.
   */
  public void setKeepPreviewDir(boolean aKeepPreviewDir) {
    keepPreviewDir=aKeepPreviewDir;
  }

  /**
   * Mutable carrier passed through generatePreview. Lists and context are created on first read,
   * so the getters return null only after a setter assigned null.
   */
  private static class PreviewGenerationResult {
    private boolean returnCodeValid;
    /**
     * Boxed, so it stays null until the runtime's code is set; toString then prints null.
     */
    private Integer returnCode;
    private List<String> logs;
    private List<String> results;
    private ProductionBundleContext context;
    private String txApiVersion;
    private List<RSProductionBundleEnvironmentDescriptor> environmentDescriptors;

    public String getTxApiVersion() {
      return txApiVersion;
    }

    public void setTxApiVersion(String aTxApiVersion) {
      txApiVersion = aTxApiVersion;
    }

    /**
     * Returns an empty list when nothing was set, which generatePreview passes to descriptor
     * selection.
     */
    public List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors() {
      if(null==environmentDescriptors) environmentDescriptors = new ArrayList<>();
      return environmentDescriptors;
    }

    public void setEnvironmentDescriptors(List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors) {
      environmentDescriptors = aEnvironmentDescriptors;
    }

    public PreviewGenerationResult addLog(String aLog) {
      getLogs().add(aLog);
      return this;
    }

    public PreviewGenerationResult addResult(String aResult) {
      getResults().add(aResult);
      return this;
    }

    public boolean isReturnCodeValid() {
      return returnCodeValid;
    }

    public void setReturnCodeValid(boolean aReturnCodeValid) {
      returnCodeValid = aReturnCodeValid;
    }

    public Integer getReturnCode() {
      return returnCode;
    }

    public void setReturnCode(Integer aReturnCode) {
      returnCode = aReturnCode;
    }

    public List<String> getLogs() {
      if(null==logs) logs = new ArrayList<>();
      return logs;
    }

    public void setLogs(List<String> aLogs) {
      logs = aLogs;
    }

    public List<String> getResults() {
      if(null==results) results = new ArrayList<>();
      return results;
    }

    public void setResults(List<String> aResults) {
      results = aResults;
    }

    /**
     * Lazily creates an empty context so doWork can read messages and directory name without a
     * null check, even if the builder returned null.
     */
    public ProductionBundleContext getContext() {
      if(null==context) context =new ProductionBundleContext();
      return context;
    }

    public void setContext(ProductionBundleContext aContext) {
      context = aContext;
    }

    /**
     * Produces text such as return-code[0] return-code-valid[true] logs[a,b] results[c]; commas go
     * only between items, never after the last one.
     */
    @Override
    public String toString() {
      StringBuffer sb  =new StringBuffer();
      sb.append("return-code["+getReturnCode()+"]");
      sb.append(" return-code-valid["+isReturnCodeValid()+"]");
      sb.append(" logs[");
      {
        Iterator<String> it=getLogs().iterator();
        while(it.hasNext()) {
          String next=it.next();
          sb.append(next);
          if(it.hasNext()) sb.append(",");
        }
      }
      sb.append("]");
      sb.append(" results[");
      {
        Iterator<String> it=getResults().iterator();
        while(it.hasNext()) {
          String next=it.next();
          sb.append(next);
          if(it.hasNext()) sb.append(",");
        }
      }
      sb.append("]");
      return sb.toString();
    }
  }
}
