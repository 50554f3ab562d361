/*
 * Integration test that supplies its base class with Spring config files and dataset XML paths,
 * then builds a production bundle into the runtime directory. setUp looks up the service and
 * factory beans by name from the context and resets runtime from runtime/A.zip, so each build
 * starts from the same files. testBuild loads a schema, a transaction form and a library, each
 * with one revision, by fixed IDs. It checks that the form's data file exists, then passes
 * everything through a resource merger and the builder factory and runs a production build.
 */
package de.welreren.rs.workspace.service.production.builder;

import de.welreren.rs.core.AbstractDBTest;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormRevisionService;
import de.welreren.rs.workspace.api.txform.TXFormService;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BuilderTest extends AbstractDBTest {
	private final static boolean CLEAN_RUNTIME = false;
	
	/**
	 * Classpath locations of the Spring XML files that getSpringConfig hands to the base class to
	 * build the context.
	 */
	protected String[] springConfig = { 
		"de/welreren/rs/core/spring/core.dev.xml",
		"de/welreren/rs/job/spring/job.xml",
		"de/welreren/rs/storage/spring/storage.xml",
		"de/welreren/rs/auth/spring/auth.xml",
		"de/welreren/rs/workspace/spring/workspace.xml"
	};
	
	protected ProductionBundleBuilderFactory builderFactory;
	protected SchemaService schemaService;
	protected SchemaRevisionService schemaRevisionService;
	protected TXFormService txformService;
	protected TXFormRevisionService txformRevisionService;
	protected LibraryService libraryService;
	protected LibraryRevisionService libraryRevisionService;
	protected DataReaderFactory<StorageItem> dataReaderFactory;
	protected ResourceMergerFactory resourceMergerFactory;

	@Override
	protected String[] getSpringConfig() {
		return this.springConfig;
	}

	@Override
	protected List<String> getDBXmls() {
		// Dataset paths are relative to the working directory; the sibling module paths assume the
		// test runs from this module's directory.
		List<String> list = new ArrayList<String>();
		list.add("../rs.core/etc/derby/dataset.core.xml");
		list.add("../rs.job/etc/derby/dataset.job.xml");
		list.add("../rs.storage/etc/derby/dataset.storage.xml");
		list.add("../rs.auth/etc/derby/dataset.auth.xml");
		list.add("etc/derby/dataset.workspace.xml");
		return list;
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();

		// Beans are fetched by name and cast, so a renamed bean or a changed bean type fails here
		// with an exception before any test runs.
		this.builderFactory = (ProductionBundleBuilderFactory) this.ctx.getBean("builderFactory");
		this.schemaService = (SchemaService) this.ctx.getBean("schemaService");
		this.schemaRevisionService = (SchemaRevisionService) this.ctx.getBean("schemaRevisionService");
		this.txformService = (TXFormService) this.ctx.getBean("txformService");
		this.txformRevisionService = (TXFormRevisionService) this.ctx.getBean("txformRevisionService");
		this.libraryService = (LibraryService) this.ctx.getBean("libraryService");
		this.libraryRevisionService = (LibraryRevisionService) this.ctx.getBean("libraryRevisionService");
		this.resourceMergerFactory = (ResourceMergerFactory) this.ctx.getBean("resourceMergerFactory");
		// The cast to the generic type is unchecked; a reader for a different item type would only
		// fail later, when used.
		this.dataReaderFactory = (DataReaderFactory<StorageItem>) this.ctx.getBean("dataReaderFactory");

		// Requires a runtime directory under the working directory, because listFiles returns null
		// when it is missing.
		File runtime = new File("runtime");
		for (File next : runtime.listFiles()) {
			// Only subdirectories are deleted, so plain files such as A.zip survive and can be
			// unpacked on the next step; .svn is skipped to keep version-control metadata.
			if (next.isDirectory() && !next.getName().equals(".svn")) {
				Files.delete(next);
			}
		}
		ZipUtil.unzip(new File("runtime/A.zip"), new File("runtime"));
	}

	@Override
	public void tearDown() throws Exception {
		// Clearing the bean references lets them be released between test methods before the base
		// class tears down the context.
		this.builderFactory = null;
		this.schemaService = null;
		this.schemaRevisionService = null;
		this.txformService = null;
		this.txformRevisionService = null;
		this.libraryService = null;
		this.libraryRevisionService = null;
		this.resourceMergerFactory = null;
		this.dataReaderFactory = null;

		super.tearDown();
	}
	
	public void testBuild() {
		try {
			// These IDs must match records in the seeded datasets; a missing one will most likely
			// surface as an exception that the catch below turns into a failure.
			RSSchema schema = this.schemaService.getByID("30");
			RSRevision<RSSchemaContent> schemaRevision = this.schemaRevisionService.getByID("300");
			RSTXForm txform = this.txformService.getByID("20");
			RSRevision<RSTXFormContent> txformRevision = this.txformRevisionService.getByID("200");
			RSLibrary library = this.libraryService.getByID("10");
			RSRevision<RSLibraryContent> libraryRevision = this.libraryRevisionService.getByID("100");
			
			List<RSLibrary> libraries = new ArrayList<RSLibrary>();
			List<RSRevision<RSLibraryContent>> libraryRevisions = new ArrayList<RSRevision<RSLibraryContent>>();
			libraries.add(library);
			libraryRevisions.add(libraryRevision);

			// The reader resolves the form revision's data locator to a local file.
			DataReader<StorageItem> dataReader = this.dataReaderFactory.getReader(null);
			File dataFile = dataReader.getFile(txformRevision.getContent().getDataLocator());
			// Checking here reports a missing data file with its absolute path, instead of a less
			// direct error from inside the build.
			if (!dataFile.exists()) {
				throw new Exception("tx-data-file does not exist[" + dataFile.getAbsolutePath() + "]");
			}
			
			ResourceMerger merger = this.resourceMergerFactory.getResourceMerger(schemaRevision, txformRevision, libraryRevisions);
			// The builder writes into runtime, the directory prepared in setUp, and takes the same
			// merger and revisions used to create that merger.
			ProductionBundleBuilder builder = this.builderFactory.getBuilder(new File("runtime"), dataFile, "1", schema, schemaRevision, libraries, libraryRevisions, txform, txformRevision, merger);
			builder.build(ProductionBundleBuilderHint.productionHint());
		} catch (Throwable t) {
			t.printStackTrace();
			fail(t.getMessage());
		}
	}

}
