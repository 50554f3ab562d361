/*
 * Builds an RSBinaryBundle description from a zipped bundle: either a local file, which it also
 * uploads to storage, or data already in storage, which it downloads. Both paths unzip the archive
 * into a temp folder under workDir. They read etc/rs_binary_configuration.xml there and map its
 * binary elements and its 'pte' processing instruction onto the bundle. The bundle's data locator
 * then names the stored item. Each importer is built for one source and run through doImport; the
 * factory injects only the storage factory its kind of source uses.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ImportUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;
import org.dom4j.io.SAXReader;

public class BinaryBundleImporter {

	private Log log = LogFactory.getLog(getClass());
	
	public static final String IMPORT_TEMP_FOLDER = "import_temp";
	/**
	 * Path of the configuration inside the unzipped archive, relative to the archive root.
	 */
	private static final String RS_BINARY_CONFIGURATION_FILE = "etc/rs_binary_configuration.xml";
	/**
	 * XPath expressions evaluated against the whole config document; the leading // matches binary
	 * elements at any depth, and single-node selects take the first match.
	 */
	private static final String NAME_PATH = "//binary/name";
	private static final String VERSION_PATH = "//binary/version";
	private static final String PLATFORM_PATH = "//binary/platform";
	private static final String ENVIRONMENT_PATH = "//binary/supported-runtime-environments/environment";
	private static final String DESCRIPTION_PATH = "//binary/description";
	private static final String CMD_PATH = "//binary/cmd";
	private static final String ARGS_PATH = "//binary/args";
	
	private StorageWriterFactory storageWriterFactory;
	private StorageReaderFactory storageReaderFactory;
	private FileSystemService fileSystemService;
	private String workDir;
	
	/**
	 * The constructor used decides which of these two is set and so which import path doImport
	 * takes; the other stays null.
	 */
	private final File sourceFile;
	private final String sourceDataLocator;
	
	private RSBinaryBundle result;

	public BinaryBundleImporter(File aSourceFile) {
		sourceFile = aSourceFile;
		sourceDataLocator = null;
	}

	public BinaryBundleImporter(String aSourceStorageId) {
		sourceFile = null;
		sourceDataLocator = aSourceStorageId;
	}
	
	public RSBinaryBundle doImport() throws Exception {
		if (result != null) throw new Exception("double import");
		// A file source takes precedence; if the constructor received null, both sources are null
		// and doImport returns null.
		if (sourceFile != null) return importFromFile(sourceFile);
		if (sourceDataLocator != null) return importFromDataLocator(sourceDataLocator);
		return null;
	}
	
	private RSBinaryBundle importFromFile(File sourceFile) throws Exception {
		// Parsing before the upload means a broken archive or a missing config fails before
		// anything is written to storage.
		RSBinaryBundle result = parseFile(sourceFile);
		StorageWriter writer = storageWriterFactory.getWriter(new StorageItemAllocateHint());
		String storageItemId = writer.store(sourceFile, sourceFile.getName());
		long protracted = System.currentTimeMillis();
		// Polls every 500 ms with no upper bound and calls protract at most once per 5-second
		// interval until the writer reports the transfer done.
		while (!writer.isTransferred()) {
			Thread.sleep(500l); // wait for transfer
			if (System.currentTimeMillis() - protracted > 5000l) { // protract transfer every 5 seconds
				writer.protract();
				protracted = System.currentTimeMillis();
			}
		}
		// The ID returned by commit replaces the one from store and becomes the bundle's data
		// locator.
		storageItemId = writer.commit(new Properties());
		log.info(new StringBuilder("data transfer complete: file[").append(sourceFile.getAbsolutePath()).append("] -> storage-item[").append(storageItemId).append("]").toString());
		result.setDataLocator(storageItemId);
		return result;
	}

	private RSBinaryBundle importFromDataLocator(String aDataLocator) throws Exception {
		log.info(new StringBuilder("read file started for locator[").append(aDataLocator).append("]").toString());
		StorageReader reader = storageReaderFactory.getReader(aDataLocator);
		File file;
		try {
			long waited = System.currentTimeMillis();
			// Waits the same way as the fetcher: polls every 500 ms, logs every 20 s and has no
			// timeout or interrupt check.
			while (!reader.isDataAvailable()) {
				Thread.sleep(500l);
				if (System.currentTimeMillis() - waited > 20000l) { // every 20 seconds
					log.info(new StringBuilder("waiting for file with locator[").append(aDataLocator).append("] ...").toString());
					waited = System.currentTimeMillis();
				}
			}
			file = reader.load();
			log.info(new StringBuilder("read complete for locator[").append(aDataLocator).append("] file[").append(file.getAbsolutePath()).append("]").toString());
		} catch (Exception e) {
			log.warn(new StringBuilder("read file failed for locator[").append(aDataLocator).append("] -> ").append(e.getMessage()).toString());
			throw new RSException(e.getMessage(), e);
		}
		// A loaded path that does not exist gives code rs.binary-bundle.import.unknown-data-file,
		// with the path attached.
		if (!file.exists()) throw new RSException("binary-bundle-data-file does not exist[{{path}}]").code("rs.binary-bundle.import.unknown-data-file").add("path", file.getAbsolutePath());
		RSBinaryBundle result = parseFile(file);
		// On this path the given locator is kept as is and nothing is uploaded.
		result.setDataLocator(aDataLocator);
		return result;
	}

	private RSBinaryBundle parseFile(File sourceFile) throws Exception {
		File sourceTempDirFile = null;
		File sourceTempDir = null;
		File configFile = null;
		try {
			// Same unique-name pattern as the fetcher: the temp file only supplies a name for a
			// folder under workDir.
			sourceTempDirFile = File.createTempFile("import", "");
			sourceTempDir = new File(workDir, sourceTempDirFile.getName());
			sourceTempDir.mkdirs();
			try {
				// Only an IOException is mapped to the invalid-zip code; other exceptions from the
				// unzip propagate unchanged.
				ZipUtil.unzip(sourceFile, sourceTempDir);
			} catch (IOException e) {
				throw new RSException("invalid zip-file[{{file}}]", e).code("rs.binary-bundle.io.import.invalid-zip").add("file", sourceFile.getAbsolutePath());
			}
			configFile = new File(sourceTempDir, RS_BINARY_CONFIGURATION_FILE);
			// An archive without the config file gives code
			// rs.binary-bundle.io.import.missing-config-file.
			if (!configFile.exists()) throw new RSException("config-file does not exist").code("rs.binary-bundle.io.import.missing-config-file");
			SAXReader reader = new SAXReader();
			// the config file comes from an uploaded bundle, so external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(configFile);
			document.normalize();
			
			Element nameElement = (Element) document.selectSingleNode(NAME_PATH);
			Element versionElement = (Element) document.selectSingleNode(VERSION_PATH);
			Element platformElement = (Element) document.selectSingleNode(PLATFORM_PATH);
			// A null from selectNodes becomes an empty list, so the loop below then runs zero
			// times.
			List<Element> environmentElements = document.selectNodes(ENVIRONMENT_PATH) == null ? Collections.EMPTY_LIST : document.selectNodes(ENVIRONMENT_PATH);
			Element descriptionElement = (Element) document.selectSingleNode(DESCRIPTION_PATH);
			Element cmdElement = (Element) document.selectSingleNode(CMD_PATH);
			Element argsElement = (Element) document.selectSingleNode(ARGS_PATH);
			// A missing element yields a null field rather than an error; otherwise the text is
			// trimmed, so "<name> tool </name>" gives "tool".
			String nameElementContent = nameElement != null ? nameElement.getTextTrim() : null;
			String versionElementContent = versionElement != null ? versionElement.getTextTrim() : null;
			String platformElementContent = platformElement != null ? platformElement.getTextTrim() : null;
			String descriptionElementContent = descriptionElement != null ? descriptionElement.getTextTrim() : null;
			String cmdElementContent = cmdElement != null ? cmdElement.getTextTrim() : null;
			String argsElementContent = argsElement != null ? argsElement.getTextTrim() : null;
			// The set drops duplicates; for example, two environment elements reading "linux" give
			// a single entry.
			Set<String> environments = new HashSet<String>();
			for (Element next : environmentElements) {
				environments.add(next.getTextTrim());
			}
			// The 'pte' processing instruction is looked up at document level. If it is absent or
			// its version can't be read, the error is replaced by an RSException naming the config
			// file, without the original cause.
			ProcessingInstruction pte = (ProcessingInstruction) document.selectSingleNode("processing-instruction('pte')");
			String apiVersion;
			try {
				apiVersion = ImportUtil.getAPIVersion(pte);
			} catch (Exception e) {
				throw new RSException(new StringBuilder("no version found in binary-config-file[").append(configFile.getAbsolutePath()).append("]").toString());
			}
			RSBinaryBundle result = new RSBinaryBundle();
			result.setName(nameElementContent);
			result.setVersion(versionElementContent);
			result.setPlatform(platformElementContent);
			result.setSupportedRuntimeEnvironment(environments);
			result.setDescription(descriptionElementContent);
			result.setCmd(cmdElementContent);
			result.setArgs(argsElementContent);
			
			// The API version is not a bundle field, so it is kept in the bundle's properties
			// under api-version.
			result.getProperties().setProperty("api-version", apiVersion);
			
			return result;
		} finally {
			// Runs on both success and failure, removing the extracted archive and the name-giving
			// temp file.
			fileSystemService.safeRemove(configFile);
			fileSystemService.safeRemove(sourceTempDirFile);
			fileSystemService.safeRemove(sourceTempDir);
		}
	}

	public void setStorageWriterFactory(StorageWriterFactory aStorageWriterFactory) {
		storageWriterFactory = aStorageWriterFactory;
	}

	public void setStorageReaderFactory(StorageReaderFactory aStorageReaderFactory) {
		storageReaderFactory = aStorageReaderFactory;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

}
