/*
 * Reverses ResourcesExporter. doImport unpacks the given archive into a temp folder under workDir
 * and checks that it holds the export archive and its hash file. It recomputes the salted MD5 of
 * the export archive and compares it with the stored base64 text. Only then does it unpack the
 * export archive and have the injected ResourceImporter build one resource per file. A bad zip, a
 * missing file or a mismatched hash raises RSException with a message code, and every temp file is
 * removed on success or failure.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourcesImporter {

	private Log					log						= LogFactory.getLog(getClass());

	public static final String	IMPORT_TEMP_FOLDER	= "import_temp";

	/**
	 * Parameter
	 */
	private FileSystemService	fileSystemService;

	private ResourceImporter	resourceImporter;

	private String				workDir;

	private final File							sourceFile;
	private List<RSResource<? extends RSResourceContent>>	result;

	//
	// Public
	//

	public ResourcesImporter(File aSourceFile) {
		sourceFile = aSourceFile;
	}

	public List<RSResource<? extends RSResourceContent>> doImport() throws Exception {

		// result is assigned only after every step succeeds, so a failed import leaves the
		// instance able to try again, while a successful one makes further calls throw.
		if (result != null) {
			throw new Exception("double import");
		}

		File sourceTempDirFile = null;
		File sourceTempDir = null;
		File exportFile = null;
		File hashFile = null;
		File importTempDir = null;

		try {

			// As in the exporter, the temp file only provides a unique name for the working folder
			// under workDir.
			sourceTempDirFile 	= File.createTempFile("import", "");
			sourceTempDir 			= new File(workDir, sourceTempDirFile.getName());
			importTempDir 			= new File(sourceTempDir, IMPORT_TEMP_FOLDER);

			importTempDir.mkdirs();

			// Only IOException is wrapped; the message code and file path let callers report an
			// unreadable archive separately from a failed signature.
			try {
				ZipUtil.unzip(sourceFile, sourceTempDir);
			} catch (IOException e) {
				throw new RSException("invalid zip-file[{{file}}]", e).
					code("rs.resources.io.import.invalid-zip").
					add("file", sourceFile.getAbsolutePath());
			}

			// File names come from ResourcesExporter constants, so the two sides always agree on
			// the archive layout.
			exportFile = new File(sourceTempDir, ResourcesExporter.EXPORT_FILE_NAME);
			hashFile = new File(sourceTempDir, ResourcesExporter.HASH_FILE_NAME);

			if (!exportFile.exists()) {
				throw new RSException("export-file does not exist").
					code("rs.resources.io.import.missing-export-file");
			}

			if (!hashFile.exists()) {
				throw new RSException("signature-file does not exist").
					code("rs.resources.io.import.missing-signature-file");
			}

			MessageDigest md 				= MessageDigest.getInstance("MD5");
			InputStream in = null;
			Reader hashReader = null;
			CharArrayWriter hashWriter = null;

			try {

				in = new FileInputStream(exportFile);
				byte[] buf = new byte[ResourcesExporter.k64];
				int len;

				while ((len = in.read(buf, 0, ResourcesExporter.k64)) > 0) {
					md.update(buf, 0, len);
				}

				// Same order as the exporter, archive bytes then the salt; any change to either
				// the archive or SALT yields a different digest.
				md.update(ResourcesExporter.SALT.getBytes("UTF-8"));
				String testHash = HashUtil.base64(md.digest());

				hashReader = new FileReader(hashFile);
				hashWriter = new CharArrayWriter();
				char[] charBuf = new char[ResourcesExporter.k64];
				int charLength;

				while ((charLength = hashReader.read(charBuf, 0, ResourcesExporter.k64)) > 0) {
					hashWriter.write(charBuf, 0, charLength);
				}

				// The stored hash is compared as exact text, so extra characters such as a
				// trailing newline in the hash file make the check fail; the exporter writes none.
				String hash = hashWriter.toString();
				if (testHash == null || !testHash.equals(hash)) {
					throw new RSException("signature invalid").
						code("rs.resources.io.import.invalid-signature");
				}

			} finally {

				if (in != null)
					try {
						in.close();
					} catch (Throwable t) {
						// Ignore
					}

				if (hashReader != null)
					try {
						hashReader.close();
					} catch (Throwable t) {
						// Ignore
					}

				if (hashWriter != null)
					try {
						hashWriter.close();
					} catch (Throwable t) {
						// Ignore
					}

			}

			// Reached only when the hash matched, so contents of an archive that fails the check
			// never reach the resource importer.
			try {
				ZipUtil.unzip(exportFile, importTempDir);
			} catch (IOException e) {
				throw new RSException("invalid zip-file[{{file}}]", e).
					code("rs.resources.io.import.invalid-zip").
					add("file", exportFile.getAbsolutePath());
			}

			result = importResources(importTempDir);

		} finally {

			// Runs on every outcome; sourceTempDirFile is the empty file created only to obtain a
			// unique folder name.
			fileSystemService.safeRemove (exportFile);
			fileSystemService.safeRemove (hashFile);
			fileSystemService.safeRemove (importTempDir);
			fileSystemService.safeRemove (sourceTempDirFile);
			fileSystemService.safeRemove (sourceTempDir);

		}

		return result;
	}

	//
	// Private
	//

	private List<RSResource<? extends RSResourceContent>> importResources(File aResourceDir)
	throws Exception {

		List<RSResource<? extends RSResourceContent>> resources = new ArrayList<RSResource<? extends RSResourceContent>>();

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File aFile) {
				return aFile.isFile();
			}
		};

		// Only regular files directly in the folder are imported and subfolders are skipped;
		// listFiles gives no guaranteed order, so neither does the returned list.
		File [] resourceFiles = aResourceDir.listFiles(filter);

		for (File next : resourceFiles) {

            RSResource<? extends RSResourceContent> resource = resourceImporter.doImport(next, aResourceDir);

			// Each imported resource starts with no parent, whatever the resource importer set.
			resource.setParent(null);
			resources.add(resource);

			log.debug(new StringBuilder("added resource[").append(next.getName()).append("]").toString());
		}

		return resources;
	}

	//
	// Setter
	//

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setResourceImporter(ResourceImporter aResourceImporter) {
		resourceImporter = aResourceImporter;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}
}
