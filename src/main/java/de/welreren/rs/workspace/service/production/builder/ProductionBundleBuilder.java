/*
 * Assembles a production bundle on disk from one schema, one txform and a list of libraries, all
 * given through setters before build is called. build creates the rs folder under the work
 * directory and validates a fresh ProductionBundleContext. It then unzips the transformation data,
 * writes the txform, schema, libraries and message files as XML, and copies merged resources and
 * schema test data into subfolders. Each XML file is opened by getWriter and finished by
 * closeWriter, which add the shared XML header and the surrounding rs root element. The filled
 * context is returned to the caller.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSTXForm;
import de.welreren.rs.workspace.api.RSValidationMessage;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.validation.RSValidator;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.builder.resource.ResourceBuilder;
import de.welreren.rs.workspace.service.production.context.ProductionBundleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProductionBundleBuilder {
	private Log log = LogFactory.getLog(getClass());

	/**
	 * Each file kind gets its own XStream object so that the converters and aliases registered in
	 * the static block stay apart for txform, library, schema and message output.
	 */
	private static final XStream XSTREAM_LIBRARY_REVISION = XStreamFactory
			.getXStream();
	private static final XStream XSTREAM_TXFORM_REVISION = XStreamFactory
			.getXStream();
	private static final XStream XSTREAM_SCHEMA_REVISION = XStreamFactory
			.getXStream();
	private static final XStream XSTREAM_MESSAGES = XStreamFactory.getXStream();
	static {
		XSTREAM_TXFORM_REVISION.registerConverter(new TXFormConverter());
		XSTREAM_TXFORM_REVISION.registerConverter(new RevisionConverter());
		XSTREAM_TXFORM_REVISION.registerConverter(new RSTXFormContentConverter());
		XSTREAM_TXFORM_REVISION.registerConverter(new RSTXFormPageConverter());
		XSTREAM_TXFORM_REVISION.registerConverter(new RSExtensionPointConverter());

		XSTREAM_TXFORM_REVISION.alias("txform", RSTXForm.class);
		XSTREAM_TXFORM_REVISION.alias("txform-revision", RSRevision.class);

		XSTREAM_LIBRARY_REVISION.registerConverter(new LibraryConverter());
		XSTREAM_LIBRARY_REVISION.registerConverter(new RevisionConverter());
		XSTREAM_LIBRARY_REVISION
				.registerConverter(new RSLibraryContentConverter());

		XSTREAM_LIBRARY_REVISION.alias("library", RSLibrary.class);
		XSTREAM_LIBRARY_REVISION.alias("library-revision", RSRevision.class);

		XSTREAM_SCHEMA_REVISION.registerConverter(new SchemaConverter());
		XSTREAM_SCHEMA_REVISION.registerConverter(new RevisionConverter());
		XSTREAM_SCHEMA_REVISION.registerConverter(new RSSchemaContentConverter());

		XSTREAM_SCHEMA_REVISION.alias("schema", RSSchema.class);
		XSTREAM_SCHEMA_REVISION.alias("schema-revision", RSRevision.class);

		XSTREAM_MESSAGES.alias("message", RSValidationMessage.class);
	}

	public final static String DEFAULT_RS_DIR_NAME = "rs";
	/**
	 * Subfolder names inside the rs folder; the test-data name is also used by
	 * getSchemaTestDataFile, so both must stay the same for readers to find copied files.
	 */
	private final static String BUNDLE_RESOURCE_FOLDER = "resources";
	private final static String BUNDLE_TESTDATA_FOLDER = "test-data";

	private DataReaderFactory<StorageItem> dataReaderFactory;
	private File workDir;
	private File txDataFile;
	private String rsDirname;
	private String schemaFilename;
	private String txformFilename;
	private String librariesFilename;
	private String messageFilename;
	private ResourceBuilder resourceBuilder;
	private RSValidator validator;
	private String owner;
	private ProductionBundleBuilderLoggerFactory builderLoggerFactory;
	/**
	 * Every XML file written here starts with this header and root element and ends with
	 * RS_TAG_CLOSE, so each file holds several serialized objects under one rs element.
	 */
	private final static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	private final static String RS_TAG_OPEN = "<rs version=\"1.0\">";
	private final static String RS_TAG_CLOSE = "</rs>";

	private RSSchema schema;
	private RSRevision<RSSchemaContent> schemaRevision;
	private RSTXForm txform;
	private RSRevision<RSTXFormContent> txformRevision;
	private List<RSLibrary> libraries;
	private List<RSRevision<RSLibraryContent>> libraryRevisions;

	private ResourceMerger resourceMerger;

	/**
	 * The steps run in a fixed order: the context is built and validated before any file is
	 * written, and the messages are read from it last. The message file therefore holds whatever
	 * the validator put into the context. A null hint copies all test data.
	 */
	public ProductionBundleContext build(ProductionBundleBuilderHint aHint) throws Exception {

		File rsDir = new File(workDir, rsDirname);

		// mkdir returns false if the folder already exists or its parent is missing, so each build
		// needs a fresh work directory without an rs folder.
		if (!rsDir.mkdir()) {
			throw new Exception("cannot create rs-folder["
					+ rsDir.getAbsolutePath() + "]");
		}
		File txformFile = new File(rsDir, txformFilename);
		File schemaFile = new File(rsDir, schemaFilename);
		File librariesFile = new File(rsDir, librariesFilename);
		File messageFile = new File(rsDir, messageFilename);

		ProductionBundleContext pbContext = new ProductionBundleContext();
		pbContext.setSchema(schema);
		pbContext.setLibraryRevisions(libraryRevisions);
		pbContext.setTxformRevision(txformRevision);
		pbContext.setSchemaRevision(schemaRevision);
		pbContext.setRsDirname(rsDirname);

		// validate the production bundle
		validator.validate(pbContext);

		// build the transformation data folder
		buildTXData(this.txDataFile, this.workDir);

		// wrote text- and xml-information
		buildTxformFile(txform, txformRevision, txformFile);
		buildSchemaFile(schema, schemaRevision, schemaFile);
		buildLibrariesFile(libraries, libraryRevisions, librariesFile);

		// wrote all resources
		buildResources(resourceMerger.getMergedResources(), new File(rsDir,
				BUNDLE_RESOURCE_FOLDER));

		// wrote all test data
		buildTestData(schemaRevision, new File(rsDir, BUNDLE_TESTDATA_FOLDER), aHint);

		// wrote all messages
		buildMessageFile(pbContext.getMessages(), messageFile);
		return pbContext;
	}

	/**
	 * Extracts the zip archive aTxFile into aDestinationDir by handing both to ZipUtil.
	 */
	public void buildTXData(File aTxFile, File aDestinationDir)
			throws Exception {
		ZipUtil.unzip(aTxFile, aDestinationDir);
	}

	/**
	 * Creates the folder only when it is missing, then passes each resource to resourceBuilder,
	 * which decides the file layout inside aDestinationDir. An empty list leaves an empty folder.
	 */
	public void buildResources(List<RSResource<? extends RSResourceContent>> aResources,
			File aDestinationDir) throws Exception {
		if (!aDestinationDir.exists() && !aDestinationDir.mkdir()) {
			throw new Exception("cannot create resource-folder["
					+ aDestinationDir.getAbsolutePath() + "]");
		}
		for (RSResource<? extends RSResourceContent> rsResource : aResources) {
			resourceBuilder.build(rsResource, aDestinationDir);
			log.debug("added resource[" + rsResource.getName()
					+ "] from parent[" + rsResource.getParent()
					+ "] with filename[" + rsResource.getName()
					+ "] for [" + owner + "]");
		}
	}

	public void buildTestData(RSRevision<RSSchemaContent> aSchemaRevision,
			File aDestinationDir, ProductionBundleBuilderHint aHint) throws Exception {
		// The folder is created before the null check, so an empty test-data folder exists even
		// when there is no schema revision or content.
		if (!aDestinationDir.exists() && !aDestinationDir.mkdir()) {
			throw new Exception("cannot create test-data-folder["
					+ aDestinationDir.getAbsolutePath() + "]");
		}
		if (aSchemaRevision == null || aSchemaRevision.getContent() == null) {
			return;
		}
		for (SchemaTestData td : aSchemaRevision.getContent().getTestData()) {
			// Test data is skipped only when the hint allows errors and does not name it. Example:
			// previewHint("a") with test data a and b copies only a, while productionHint copies
			// both.
			if (aHint != null && aHint.allowErrorsInTestData && !aHint.requiredTestDatas.contains(td.getName())) {
				continue;
			}
			// A test data entry without a locator fails the whole build with a coded RSException
			// instead of being skipped.
			if ( td.getDataLocator() == null) {
				throw new RSException("test-data[{{td}}] from schema-revision[{{sr}}] has no datalocator")
					.code("rs.production-bundle.test-data.empty-data")
					.add("td", td.getName())
					.add("sr", aSchemaRevision.getID());
			}
			DataReader<StorageItem> reader = dataReaderFactory.getReader(null);

			File data = reader.getFile(td.getDataLocator());
			// The reader resolves the locator to a local file, which must exist before it can be
			// copied.
			if (!data.exists() ) {
				throw new RSException("test-data-file does not exist[{{path}}]")
					.code("rs.production-bundle.test-data.unknown-data-file")
					.add("path", data.getAbsolutePath());
			}
			// The copy is named after the test data, which is the same name getSchemaTestDataFile
			// uses to find it again.
			File outputFile = new File(aDestinationDir, td.getName());
			Files.copy(data, outputFile);

			log.debug("added test-data[" + td.getName() + "] from schema-revision[" + aSchemaRevision.getID()
					+ "] with filename[" + outputFile
					+ "] for [" + owner + "]");
		}
	}

	/**
	 * Writes the schema, two newlines, and then its revision into one file inside the rs root
	 * element. closeWriter runs even if serialization fails.
	 */
	public void buildSchemaFile(RSSchema aSchema,
			RSRevision<RSSchemaContent> aSchemaRevision, File aDestination)
			throws Exception {
		PrintWriter out = null;
		try {
			out = getWriter(aDestination);

			XSTREAM_SCHEMA_REVISION.toXML(aSchema, out);
			out.write("\n");
			out.write("\n");
			XSTREAM_SCHEMA_REVISION.toXML(aSchemaRevision, out);

		} finally {
			closeWriter(out);
		}
	}

	public void buildTxformFile(RSTXForm aTxform, RSRevision<RSTXFormContent> aTxformRevision,
			File aDestination) throws Exception {
		PrintWriter out = null;
		try {
			out = getWriter(aDestination);

			XSTREAM_TXFORM_REVISION.toXML(aTxform, out);
			out.write("\n");
			out.write("\n");
			XSTREAM_TXFORM_REVISION.toXML(aTxformRevision, out);

		} finally {
			closeWriter(out);
		}
	}

	/**
	 * Each list is wrapped in its own element, libraries first and revisions second, with one
	 * serialized object per line. An empty list gives an empty wrapper element.
	 */
	public void buildLibrariesFile(List<RSLibrary> aLibraries, List<RSRevision<RSLibraryContent>> aLibraryRevisions,
			File aDestination) throws Exception {
		PrintWriter out = null;
		try {
			out = getWriter(aDestination);

			out.write("<libraries>\n");
			for (RSLibrary lib : aLibraries) {
				XSTREAM_LIBRARY_REVISION.toXML(lib, out);
				out.write("\n");
			}
			out.write("</libraries>\n");
			out.write("\n");
			out.write("<library-revisions>\n");
			for (RSRevision<RSLibraryContent> libRev : aLibraryRevisions) {
				XSTREAM_LIBRARY_REVISION.toXML(libRev, out);
				out.write("\n");
			}
			out.write("</library-revisions>\n");

		} finally {
			closeWriter(out);
		}
	}

	public void buildMessageFile(List<RSValidationMessage> aMessages, File aDestination)
			throws Exception {
		PrintWriter out = null;
		try {
			out = getWriter(aDestination);
			out.write("<messages>\n");
			// The messages are sorted on a copy, so the caller's list keeps its order; sorting
			// uses the natural ordering of RSValidationMessage.
			List<RSValidationMessage> messages = new ArrayList<RSValidationMessage>(
					aMessages);
			Collections.sort(messages);
			for (RSValidationMessage msg : messages) {
				XSTREAM_MESSAGES.toXML(msg, out);
				out.write("\n");
			}
			out.write("</messages>\n");
		} finally {
			closeWriter(out);
		}
	}

	/**
	 * Opens aFile for overwrite rather than append and encodes in UTF-8 to match the header. It
	 * also writes the header and the opening root tag. The caller must finish the writer with
	 * closeWriter.
	 */
	private PrintWriter getWriter(File aFile) throws Exception {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(aFile, false), "UTF-8"));
		out.write(XML_HEADER);
		out.write("\n");
		out.write(RS_TAG_OPEN);
		out.write("\n");
		return out;
	}

	/**
	 * PrintWriter does not throw on I/O errors, so checkError, which also flushes, is the only
	 * place a failed write is noticed. Close failures are ignored, and a null writer (getWriter
	 * failed) is skipped.
	 */
	private void closeWriter(PrintWriter aWriter) throws Exception {
		if (aWriter != null) {
			try {
				// The closing root tag is written even when the body failed partway, so a
				// half-written file still ends with the closing tag.
				aWriter.write("\n");
				aWriter.write(RS_TAG_CLOSE);
				if (aWriter.checkError()) {
					throw new Exception("cannot write bundle file");
				}
			} finally {
				try {
					aWriter.close();
				} catch (Throwable ex) {
					// ignore
				}
			}
		}
	}

	public void setDataReaderFactory(DataReaderFactory<StorageItem> aDataReaderFactory) {
		this.dataReaderFactory = aDataReaderFactory;
	}

	public void setWorkDir(File aWorkDir) {
		this.workDir = aWorkDir;
	}

	public void setTxDataFile(File aTxDataFile) {
		this.txDataFile = aTxDataFile;
	}

	public void setRsDirname(String aRsDirname) {
		this.rsDirname = aRsDirname;
	}

	public void setSchemaFilename(String aSchemaFilename) {
		this.schemaFilename = aSchemaFilename;
	}

	public void setTxformFilename(String aTxformFilename) {
		this.txformFilename = aTxformFilename;
	}

	public void setLibrariesFilename(String aLibrariesFilename) {
		this.librariesFilename = aLibrariesFilename;
	}

	public void setMessageFilename(String aMessageFilename) {
		this.messageFilename = aMessageFilename;
	}

	public void setResourceBuilder(ResourceBuilder aResourceBuilder) {
		this.resourceBuilder = aResourceBuilder;
	}

	public void setValidator(RSValidator aValidator) {
		this.validator = aValidator;
	}

	public void setOwner(String aOwner) {
		this.owner = aOwner;
	}

	public void setBuilderLoggerFactory(ProductionBundleBuilderLoggerFactory aBuilderLoggerFactory) {
		builderLoggerFactory = aBuilderLoggerFactory;
	}

	public void setSchema(RSSchema aSchema) {
		this.schema = aSchema;
	}

	public void setSchemaRevision(RSRevision<RSSchemaContent> aSchemaRevision) {
		this.schemaRevision = aSchemaRevision;
	}

	public void setTxform(RSTXForm aTxform) {
		this.txform = aTxform;
	}

	public void setTxformRevision(RSRevision<RSTXFormContent> aTxformRevision) {
		this.txformRevision = aTxformRevision;
	}

	public void setLibraries(List<RSLibrary> aLibraries) {
		this.libraries = aLibraries;
	}

	public void setLibraryRevisions(List<RSRevision<RSLibraryContent>> aLibraryRevisions) {
		this.libraryRevisions = aLibraryRevisions;
	}

	public void setResourceMerger(ResourceMerger aResourceMerger) {
		this.resourceMerger = aResourceMerger;
	}

	/**
	 * Rebuilds the path where buildTestData copied a test data file, given the directory that held
	 * the rs folder, the rs folder name and the test data name.
	 */
	public static File getSchemaTestDataFile(File aBundleHomeDir, String aRsDirname, String aTestDataName) {
		File archiveDir = new File(aBundleHomeDir, aRsDirname);
		File testDataDir = new File(archiveDir, BUNDLE_TESTDATA_FOLDER);
		return new File(testDataDir, aTestDataName);
	}
}
