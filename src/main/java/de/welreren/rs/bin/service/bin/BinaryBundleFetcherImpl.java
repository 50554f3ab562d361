/*
 * Downloads a binary bundle's zipped data from storage and extracts it into a per-bundle directory
 * under a destination the caller gives, reusing that directory when it already exists. Both public
 * entry points resolve the bundle, one by query and one by ID, fill a fetch result and pass it to
 * fetchBinaryBundle. That method waits for the storage reader and copies the zip into a temp
 * folder under workDir. It then unzips into a second temp folder and renames that folder into
 * place. All collaborators arrive through setters and must be set before any fetch.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.bin.api.bin.BinaryBundleFetcher;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSUnknownEntityException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BinaryBundleFetcherImpl extends RSAbstractService implements BinaryBundleFetcher {

	/**
	 * Copy buffer size: 64 KiB per read.
	 */
	private static final int k64 = 65536;

	private StorageReaderFactory storageReaderFactory;

	private FileSystemService fileSystemService;

	private String workDir;

	private BinaryBundleService binaryBundleService;

	/**
	 * Used when the caller passes a null controller, so the wait loop and the unzip can call
	 * isInterrupted without null checks; it never reports an interrupt.
	 */
	private static InterruptController DEFAULT_CONTROLLER = new InterruptController() {
		@Override
		public boolean isInterrupted() {
			return false;
		}
	};
	
	@Override
	public RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController) throws RSException {
		 RSBinaryBundleQueryResult queryResult = binaryBundleService.getByQuery(aQuery);
		 List<RSBinaryBundle> binaries = queryResult.getBundles();
		 // An empty result raises an RSException with code rs.binary.no-match and the query text,
		 // or an empty string when the query is null.
		 if (binaries.size() == 0) {
			 RSException e = new RSException("no matching binary found for[{{query}}]");
			 e.code("rs.binary.no-match");
			 e.add("query", aQuery == null ? "" : aQuery.toString());
			 throw e;
		 }
		 // Takes the last bundle of the returned list, so which bundle is fetched depends on the
		 // order getByQuery returns.
		 RSBinaryBundle binary = binaries.get(binaries.size() - 1);
		 RSBinaryBundleFetchResult result = new RSBinaryBundleFetchResult();
		 result.setBinaryBundle(binary);
		 result.setQueryResult(queryResult);
		 return fetchBinaryBundle(aDestination, result, aController);
	}

	@Override
	public RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController) throws RSException {
		RSBinaryBundle bundle = binaryBundleService.getByID(aBundleID);
		// An unknown ID becomes an unknown-entity exception instead of reaching the fetch with no
		// bundle.
		if (bundle == null) {
			throw new RSUnknownEntityException("binary-bundle", aBundleID);
		}
		RSBinaryBundleFetchResult result = new RSBinaryBundleFetchResult();
		result.setBinaryBundle(bundle);
		// A fetch by ID carries no query result.
		result.setQueryResult(null);
		return fetchBinaryBundle(aDestination, result, aController);
	}

	protected RSBinaryBundleFetchResult fetchBinaryBundle(File aDestination, RSBinaryBundleFetchResult aResult,
			InterruptController aController) throws RSException {
		
		InterruptController controller = aController != null ? aController : DEFAULT_CONTROLLER;
		
		File tempDir = null;
		File tempDirFile = null;
		File tempDirZipFile = null;
		File unzipTempDirFile = null;
		File unzipTempDir = null;
		try {
			// The target is destination/bundleID; for example, /cache with ID "b7" gives
			// /cache/b7. If that directory merely exists, it counts as a cache hit and the
			// download is skipped entirely.
			File dir = getBinaryBundleDir(aDestination, aResult.getBinaryBundle());
			aResult.setBinaryBundleDir(dir);
			if (dir.exists()) {
				aResult.setCacheHit(true);
				return aResult;
			}
			aResult.setCacheHit(false);
			if (aResult.getBinaryBundle() == null) throw new RSException("cannot fetch null-binary-bundle");
			// The temp file only supplies a unique name; the real folder is created under workDir
			// with that name, and both are removed in the finally block.
			tempDirFile = File.createTempFile("tempdir", "");
			tempDir = new File(workDir, tempDirFile.getName());
			tempDir.mkdirs();
			tempDirZipFile = new File(tempDir, "temp.zip");
			StorageReader reader = storageReaderFactory.getReader(aResult.getBinaryBundle().getDataLocator());
			InputStream in = null;
			OutputStream out = null;
			try {
				long waited = System.currentTimeMillis();
				// Polls every 500 ms with no upper bound; only an interrupt or exception ends the wait early.
				while (!reader.isDataAvailable()) {
					if (controller.isInterrupted()) throw new RuntimeException("interrupted download");
					Thread.sleep(500L);
					if (System.currentTimeMillis() - waited > 20000L) { // every 20 seconds
						log.info(new StringBuilder("waiting for file with locator[").append(aResult.getBinaryBundle().getDataLocator()).append("] ...").toString());
						waited = System.currentTimeMillis();
					}
				}
				// Once the data is available, the reader yields a local file, which is copied into
				// temp.zip.
				File file = reader.load();
				in = new FileInputStream(file);
				out = new FileOutputStream(tempDirZipFile);
				byte[] buf = new byte[k64];
				int len;
				int cnt = 0;
				// cnt++ % 10 is zero on the 1st, 11th, 21st and later such reads, so only those
				// reads ask the controller. When it reports an interrupt, the chunk just read is
				// not written and the loop ends. With a null aController the copy never stops
				// early.
				while ((len = in.read(buf, 0, k64)) > 0 && ( cnt++ % 10 != 0 || aController == null || !aController.isInterrupted()) ) { // check interrupt every 640k
					out.write(buf, 0, len);
				}
				// The loop also ends at end of stream, so the interrupt is checked again here to
				// tell the two cases apart; throwing sends the partial zip to cleanup.
				if (aController != null && aController.isInterrupted()) throw new RuntimeException("interrupted download");
				log.info(new StringBuilder("read complete for locator[").append(aResult.getBinaryBundle().getDataLocator()).append("] file[").append(tempDirZipFile.getAbsolutePath()).append("]").toString());
			} catch (Exception e) {
				log.warn(new StringBuilder("read file failed for locator[").append(aResult.getBinaryBundle().getDataLocator()).append("] -> ").append(e.getMessage()).toString());
				throw e;
			} finally {
				if (out != null) try { out.close(); } catch (Throwable ignore) {}
				if (in != null) try { in.close(); } catch (Throwable ignore) {}
			}
			// A missing or zero-length zip is rejected before any unzip is attempted.
			if (!tempDirZipFile.exists() || tempDirZipFile.length() == 0) throw new Exception("download to temp-file[" + tempDirZipFile.getAbsolutePath() + "] failed");
			unzipTempDirFile = File.createTempFile("unziptempdir", "");
			unzipTempDir = new File(workDir, unzipTempDirFile.getName());
			unzipTempDir.mkdirs();
			// Extraction gets the controller as well, so a caller's interrupt can also stop the
			// unzip.
			ZipUtil.unzip(tempDirZipFile, unzipTempDir, controller);
			// The directory is checked again just before the rename. If another fetch created it
			// meanwhile, that directory is kept, this extraction is discarded by cleanup and the
			// call still succeeds. The check after the rename catches a rename that failed.
			if (!dir.exists()) {
				unzipTempDir.renameTo(dir);
			}
			if (!dir.exists()) throw new RSException("failed to fetch binary-bundle (can't create directory)");
			return aResult;
		} catch (Exception e) {
			// Every failure inside, including the RSExceptions thrown above, is rewrapped as a new
			// RSException that keeps only the original message and cause.
			throw new RSException(e.getMessage(), e);
		} finally {
			// Cleanup runs on success, on a cache hit and on failure; entries stay null when the
			// step that creates them was not reached. After a successful rename, the unzipTempDir
			// path no longer holds the extracted tree, so removing it leaves the bundle directory
			// in place.
			fileSystemService.safeRemove(tempDir);
			fileSystemService.safeRemove(tempDirFile);
			fileSystemService.safeRemove(tempDirZipFile);
			fileSystemService.safeRemove(unzipTempDir);
			fileSystemService.safeRemove(unzipTempDirFile);
		}
	}
	
	public File getBinaryBundleDir(File aDestination, RSBinaryBundle aBundle) throws Exception {
		return new File(aDestination, aBundle.getID());
	}
	
	public void setFileSystemService(FileSystemService aFileSystemService) {
		fileSystemService = aFileSystemService;
	}

	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	public void setBinaryBundleService(BinaryBundleService aBinaryBundleService) {
		binaryBundleService = aBinaryBundleService;
	}

	public void setStorageReaderFactory(StorageReaderFactory aStorageReaderFactory) {
		storageReaderFactory = aStorageReaderFactory;
	}

}
