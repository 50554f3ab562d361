/*
 * Packs one schema revision into a zip bundle. The revision XML, its resources and its test-data
 * files are written into a temporary folder and zipped. A salted MD5 hash of that zip is written
 * beside it, and both files are zipped again into the result file. doExport runs once per instance
 * and returns the result, which stays on disk until release is called. The collaborators and the
 * work directory come in through setters and must all be set before doExport.
 */
package de.welreren.rs.workspace.service.io.schema;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.Files;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.data.DataReaderFactory;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaTestData;
import de.welreren.rs.workspace.service.io.resource.ResourceExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchemaRevisionExporter
{
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Shared by all instances and configured once in the static block with both converters and the
	 * schema-revision root alias.
	 */
	public final static XStream XSTREAM_SCHEMA_REVISION;
	/**
	 * Buffer size in bytes for reading the zip while hashing.
	 */
	public final static int k64 = 65536;
	public static final String SCHEMA_REVISION_FILE = "schemarevision.xml";
	public static final String BUNDLE_RESOURCE_FOLDER = "resources";
	public static final String BUNDLE_TESTDATA_FOLDER = "test-data";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	public static final String SR_TEMP_FOLDER = "sr_temp";
	public static final String HASH_TEMP_FOLDER = "hash_temp";
	public static final String EXPORT_FILE_NAME = "exportfile.zip";
	public static final String HASH_FILE_NAME = "exportfile.md5";
	public static final String RESULT_FILE_NAME = "resultfile.zip";
	/**
	 * Its UTF-8 bytes go into the digest after the zip bytes, so the hash covers the zip followed
	 * by these bytes.
	 */
	final static String SALT = "SALT_PLACEHOLDER";

	private DataReaderFactory<StorageItem> dataReaderFactory;
	private String workDir;
	private ResourceExporter resourceExporter;
	private FileSystemService fileSystemService;
	private final RSRevision<RSSchemaContent> schemaRevision;
	/**
	 * Set during the first doExport and used there to reject a second call; release removes the
	 * file.
	 */
	private File resultFile;
	private File resultDir;
	/**
	 * Empty file made by File.createTempFile in the system temp folder, used only for its unique
	 * name; it stays on disk until release.
	 */
	private File resultDirFile;

	static
	{
		XSTREAM_SCHEMA_REVISION = XStreamFactory.getXStream();
		XSTREAM_SCHEMA_REVISION.registerConverter(new SchemaRevisionConverter());
		XSTREAM_SCHEMA_REVISION.registerConverter(new RSSchemaContentConverter());
		XSTREAM_SCHEMA_REVISION.alias("schema-revision", RSRevision.class);
	}

	public SchemaRevisionExporter(
		RSRevision<RSSchemaContent> aSchemaRevision)
	{
		schemaRevision = aSchemaRevision;
	}

	public File doExport() throws Exception
	{
		// resultFile is assigned before any export step runs, so once a call gets that far, every
		// later call on this instance throws, even if that first call failed.
		if (resultFile != null)
		{
			throw new Exception("double export");
		}
		File srTempDir = null;
		File hashTempDir = null;
		File exportFile = null;
		File hashFile = null;
		try
		{
			// resultDir is workDir plus the temp file's name, for example workDir/export123, so
			// each export gets its own folder.
			resultDirFile = File.createTempFile("export", "");
			resultDir = new File(workDir, resultDirFile.getName());
			srTempDir = new File(resultDir, SR_TEMP_FOLDER);
			hashTempDir = new File(resultDir, HASH_TEMP_FOLDER);
			srTempDir.mkdirs();
			hashTempDir.mkdirs();
			exportFile = new File(hashTempDir, EXPORT_FILE_NAME);
			hashFile = new File(hashTempDir, HASH_FILE_NAME);
			resultFile = new File(resultDir, RESULT_FILE_NAME);

			// schemarevision xml
			exportSchemaRevision(schemaRevision, new File(srTempDir, SCHEMA_REVISION_FILE));
			// resources
			exportResources(schemaRevision, new File(srTempDir, BUNDLE_RESOURCE_FOLDER));
			// test-data
			exportTestData(schemaRevision, new File(srTempDir, BUNDLE_TESTDATA_FOLDER));

			// create a zip file
			ZipUtil.zip(srTempDir, exportFile);

			// create a salted md5-hash of the zip-file
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest takes the zip in 64 KiB chunks and then the salt; the text
			// HashUtil.base64 makes from the 16-byte MD5 result is the only content of
			// exportfile.md5.
			InputStream in = null;
			FileWriter out = null;
			try
			{
				in = new FileInputStream(exportFile);
				byte[] buf = new byte[k64];
				int len;
				// read returns -1 at the end of the file, which ends the loop; a short read hashes
				// only its len bytes.
				while ((len = in.read(buf, 0, k64)) > 0)
				{
					md.update(buf, 0, len);
				}
				md.update(SALT.getBytes("UTF-8"));
				String hash = HashUtil.base64(md.digest());
				out = new FileWriter(hashFile);
				out.write(hash);
				out.flush();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Throwable t)
					{
					}
				}
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (Throwable t)
					{
					}
				}
			}
			// The result zip holds the two files of hashTempDir: exportfile.zip and
			// exportfile.md5.
			ZipUtil.zip(hashTempDir, resultFile);
		}
		finally
		{
			// Runs on success and on failure; resultDir, resultDirFile and resultFile are left for
			// release to remove.
			fileSystemService.safeRemove(srTempDir);
			fileSystemService.safeRemove(exportFile);
			fileSystemService.safeRemove(hashFile);
			fileSystemService.safeRemove(hashTempDir);
		}
		return resultFile;
	}

	public void release()
	{
		// Removes the export folder, the temp-name file and the result zip, so call it only once
		// the caller is done with the file doExport returned.
		fileSystemService.safeRemove(resultDir);
		fileSystemService.safeRemove(resultDirFile);
		fileSystemService.safeRemove(resultFile);
	}

	/**
	 * Creates a folder 'resources' in the defined bundle-folder and copies the resources to this destination.
	 *
	 * @param aSchemaRevision
	 *            the source item
	 *
	 * @param aDestinationDir
	 *            the destination
	 * @throws Exception
	 */
	private void exportResources(
		RSRevision<RSSchemaContent> aSchemaRevision,
		File aDestinationDir) throws Exception
	{
		// mkdir suffices because doExport has already created the parent srTempDir; the folder is
		// created even for a null revision or content, so the bundle always holds it.
		if (!aDestinationDir.exists())
		{
			if (!aDestinationDir.mkdir())
			{
				throw new Exception("cannot create resource-folder[" + aDestinationDir.getAbsolutePath() + "]");
			}
		}
		if (aSchemaRevision == null || aSchemaRevision.getContent() == null)
		{
			return;
		}
		for (RSResource<? extends RSResourceContent> next : aSchemaRevision.getContent().getResources())
		{
			resourceExporter.doExport(next, aDestinationDir);
			log.debug("added resource[" +
				next.getName() +
				"] from schema-revision[" +
				aSchemaRevision.getID() +
				"]" +
				" with filename[" +
				next.getName() +
				"]");
		}
	}

	/**
	 * Creates a folder 'test-data' in the defined bundle-folder and copies the test-data to this destination.
	 *
	 * @param aSchemaRevision
	 *            the source item
	 *
	 * @param aDestinationDir
	 *            the destination
	 * @throws Exception
	 */
	private void exportTestData(
		RSRevision<RSSchemaContent> aSchemaRevision,
		File aDestinationDir) throws Exception
	{
		if (!aDestinationDir.exists())
		{
			if (!aDestinationDir.mkdir())
			{
				throw new Exception("cannot create test-data-folder[" + aDestinationDir.getAbsolutePath() + "]");
			}
		}
		if (aSchemaRevision == null || aSchemaRevision.getContent() == null)
		{
			return;
		}
		for (SchemaTestData next : aSchemaRevision.getContent().getTestData())
		{
			if (next.getDataLocator() == null)
			{
				// Every test-data entry needs a locator; the RSException code carries the entry
				// name and revision ID in its td and sr placeholders.
				throw new RSException("test-data[{{td}}] from schema-revision[{{sr}}] has no datalocator").code("rs.schema-revision.export.test-data.empty-data").add("td", next.getName()).add("sr", aSchemaRevision.getID());
			}
			// A reader is fetched for each entry with a null argument and resolves the locator to
			// a local file, which must exist before it is copied.
			DataReader<StorageItem> dataReader = dataReaderFactory.getReader(null);
			File testDataFile = dataReader.getFile(next.getDataLocator());
			if (!testDataFile.exists())
			{
				throw new RSException("test-data-file does not exist[{{path}}]").code("rs.schema-revision.export.test-data.unknown-data-file").add("path", testDataFile.getAbsolutePath());
			}
			// The copy is named after the test-data entry, not after the source file.
			File exportFile = new File(aDestinationDir, next.getName());
			Files.copy(testDataFile, exportFile);
			log.debug("added test-data[" +
				next.getName() +
				"] from schema-revision[" +
				aSchemaRevision.getID() +
				"]" +
				" with filename[" +
				exportFile +
				"]");
		}
	}

	/**
	 * Exports a schemarevision to a file with xml-format.
	 */
	private void exportSchemaRevision(
		RSRevision<RSSchemaContent> aSchemaRevision,
		File aDestination) throws Exception
	{
		PrintWriter writer = null;
		try
		{
			writer = getWriter(aDestination);
			XSTREAM_SCHEMA_REVISION.toXML(aSchemaRevision, writer);
			// PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only
			// sign that writing failed.
			if (writer.checkError())
			{
				throw new Exception("cannot write schema-revision[" + aSchemaRevision.getID() + "]");
			}
		}
		finally
		{
			closeWriter(writer);
		}
	}

	private PrintWriter getWriter(
		File aFile) throws Exception
	{
		// Opens in overwrite mode with UTF-8, matching the encoding declared in XML_HEADER, which
		// is written first.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(aFile, false), "UTF-8"));
		writer.write(XML_HEADER);
		writer.write("\n");
		return writer;
	}

	private void closeWriter(
		PrintWriter aWriter) throws Exception
	{
		if (aWriter != null)
		{
			try
			{
				// Close errors are ignored so they cannot replace an exception already thrown from
				// the caller's try block.
				aWriter.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	public void setDataReaderFactory(
		DataReaderFactory<StorageItem> aDataReaderFactory)
	{
		dataReaderFactory = aDataReaderFactory;
	}

	public void setWorkDir(
		String aWorkDir)
	{
		workDir = aWorkDir;
	}

	public void setResourceExporter(
		ResourceExporter aResourceExporter)
	{
		resourceExporter = aResourceExporter;
	}

	public void setFileSystemService(
		FileSystemService aFileSystemService)
	{
		fileSystemService = aFileSystemService;
	}
}
