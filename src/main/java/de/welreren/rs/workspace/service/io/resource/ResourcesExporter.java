/*
 * Packs a list of resources into one signed zip archive. doExport has the injected
 * ResourceExporter write each resource into a fresh temp folder under workDir. It zips that folder
 * into an export archive, computes an MD5 digest over the archive bytes followed by SALT, and
 * writes the digest base64-encoded next to the archive. It then zips both into the result file.
 * The work directory, resource exporter and file system service must be set before doExport, an
 * instance exports only once, and release deletes what the export leaves behind.
 */
package de.welreren.rs.workspace.service.io.resource;

import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.HashUtil;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.RSResourceContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourcesExporter {

	private Log					log							= LogFactory.getLog(getClass());

	/**
	 * Read buffer size of 65536 bytes used while hashing the export archive; ResourcesImporter
	 * reads its copy of the archive with the same constant.
	 */
	public static final int		k64							= 65536;

	public static final String	RESOURCES_TEMP_FOLDER		= "resources_temp";
	public static final String	HASH_TEMP_FOLDER			= "hash_temp";

	public static final String	EXPORT_FILE_NAME			= "exportfile.zip";
	public static final String	HASH_FILE_NAME				= "exportfile.md5";
	public static final String	RESULT_FILE_NAME			= "resultfile.zip";

	/**
	 * Salt appended to the export data before hashing
	 */
	static final String			SALT						= "SALT_PLACEHOLDER";

	/**
	 * Parameter
	 */
	private String				workDir;
	private ResourceExporter	resourceExporter;
	private FileSystemService	fileSystemService;

	private final List<RSResource<? extends RSResourceContent>>	resources;
	private File												resultFile;
	private File												resultDir;
	private File												resultDirFile;

	//
	// Public
	//

	public ResourcesExporter(List<RSResource<? extends RSResourceContent>> aResources) {
		resources = aResources;
	}

	public File doExport() throws Exception {

		// resultFile is assigned during the first call, even one that later fails, so any second
		// call on the same instance throws.
		if (resultFile != null) {
			throw new Exception("double export");
		}

		File resourcesTempDir 	= null;
		File hashTempDir 		= null;
		File exportFile 		= null;
		File hashFile 			= null;

		try {

			// The temp file only supplies a unique name; the working folder is created under
			// workDir with that name, and the file is kept in resultDirFile so release can delete
			// it.
			resultDirFile = File.createTempFile("export", "");

			resultDir 			= new File(workDir, resultDirFile.getName());
			resourcesTempDir 	= new File(resultDir, RESOURCES_TEMP_FOLDER);
			hashTempDir 		= new File(resultDir, HASH_TEMP_FOLDER);

			resourcesTempDir.mkdirs();
			hashTempDir.mkdirs();

			// Both files sit alone in hashTempDir, so zipping that folder gives a result archive
			// holding exactly these two entries, which ResourcesImporter looks up by the same
			// names.
			exportFile 			= new File(hashTempDir, EXPORT_FILE_NAME);
			hashFile 			= new File(hashTempDir, HASH_FILE_NAME);
			resultFile 		 = new File(resultDir, RESULT_FILE_NAME);

	        exportResources(resources, resourcesTempDir);
			ZipUtil.zip(resourcesTempDir, exportFile);

			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in 		= null;
			FileWriter out 		= null;

	        try {

	        	in = new FileInputStream(exportFile);
	            byte[] buf 	= new byte[k64];
	            int len;

	            // The digest covers the whole archive and then the UTF-8 bytes of SALT; the
	            // importer repeats these steps in this order and compares the resulting base64
	            // strings as text.
	            while ((len = in.read(buf, 0, k64)) > 0) {

	                md.update(buf, 0, len);
	            }

	            md.update(SALT.getBytes("UTF-8"));

	            String hash = HashUtil.base64(md.digest());

	            out = new FileWriter(hashFile);
	            out.write(hash);
	            out.flush();

	        } finally {

	        	if (in != null)
	        		try {
	        			in.close();
	        		} catch (Throwable t) {
						// Ignore
					}

				if (out != null)
					try {
						out.close();
					} catch (Throwable t) {
						// Ignore
					}

	        }

			ZipUtil.zip(hashTempDir, resultFile);

		}
		finally {

			// Intermediate folders and files are removed whether or not the export succeeded,
			// while resultDir and the result file stay for the caller until release.
			fileSystemService.safeRemove(resourcesTempDir);

			fileSystemService.safeRemove(exportFile);
			fileSystemService.safeRemove(hashFile);
			fileSystemService.safeRemove(hashTempDir);
		}

		return resultFile;
	}

	/**
	 * Call only after the returned file has been used, since it deletes that file together with
	 * its folder and the name-giving temp file.
	 */
	public void release () {
		fileSystemService.safeRemove(resultDir);
		fileSystemService.safeRemove(resultDirFile);
		fileSystemService.safeRemove(resultFile);
	}

	//
	// Private
	//

    private void exportResources(List<RSResource<? extends RSResourceContent>> aResources, File aDestinationDir) throws Exception {

    	// The mkdirs results in doExport are not checked, so a resource folder that could not be
    	// created is reported here instead.
    	if (!aDestinationDir.exists()) {
    		throw new Exception(new StringBuilder("cannot create resource-folder[").append(aDestinationDir.getAbsolutePath()).append("]").toString());
    	}

		for (RSResource<? extends RSResourceContent> next : aResources) {

			// here the resourceExporter is called

			resourceExporter.doExport(next, aDestinationDir);

			log.debug(new StringBuilder("added resource[").append(next.getName()).append("] with filename[").append(next.getName()).append("]").toString());

		}

	}

	//
	// Setter
	//

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	public void setResourceExporter(ResourceExporter aResourceExporter) {
		resourceExporter = aResourceExporter;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}
}
