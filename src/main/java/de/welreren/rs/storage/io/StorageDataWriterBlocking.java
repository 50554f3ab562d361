/*
 * Copies an item's data in 64 KiB chunks on the caller's thread into the file that the
 * BucketRegistry localizes for writing, then records the byte count on the item through
 * StorageService.update. The File overload opens a stream and delegates to the stream overload,
 * which always closes both streams. Another thread can call interrupt to stop the loop at its next
 * chunk, and the call then fails with RSStorageException.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.service.BucketRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple receiver for local data files.<br>
 * This implementation of the StorageDataWriter provides no security mechanism.
 * Any code area having access to the local filesystem can call this. It should
 * usually be used in cases where the storage service is located in this JVM.
 *
 * <br>
 */
public class StorageDataWriterBlocking implements StorageDataWriter {

	private static final int K_64 = 65536;

	private Log log = LogFactory.getLog(getClass());

	private final StorageService storageService;
	private final BucketRegistry bucketRegistry;
	private final StorageItem item;

	/**
	 * The flag is volatile so that a value set by another thread is seen by the copy loop running
	 * here.
	 */
	private volatile boolean interrupt = false;

	public StorageDataWriterBlocking(StorageService aStorageService, BucketRegistry aBucketRegistry, StorageItem aItem) {
		storageService = aStorageService;
		bucketRegistry = aBucketRegistry;
		item = aItem;
	}

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() throws Exception {
		log.info("stopped");
	}
	
	/**
	 * For example, 100000 copied bytes give FILESIZE="100000".
	 */
	private Properties getTransferCompleteProperties(long aBytes) {
		Properties p = new Properties();
		p.setProperty("FILESIZE", String.valueOf(aBytes));
		return p;
	}

	public void writeData(File aFile) throws RSStorageException {
		try {
			writeData(new FileInputStream(aFile));
		}
		catch (RSStorageException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RSStorageException(e.getMessage(), e);
		}
	}

	public void writeData(InputStream aInStream) throws RSStorageException {
		if (aInStream == null) {
			throw new RSStorageException("no inputstream");
		}
		OutputStream out = null;
		try {
			long bytes = 0;
			File targetFile = bucketRegistry.getAssigned(item).localizeForWrite(item.getID());
			// Opening with append=false replaces whatever an earlier attempt left in the target
			// file.
			out = new FileOutputStream(targetFile, false);
			byte[] buf = new byte[K_64];
			int len;
			// The read runs before the flag is tested, so a chunk already read when an interrupt
			// arrives is dropped. A read returning 0 also ends the copy.
			while ((len = aInStream.read(buf)) > 0 && !interrupt) {
				out.write(buf, 0, len);
				bytes += len;
			}
			// The RuntimeException is wrapped into RSStorageException by the generic catch. The
			// partly written file stays in place, and no update is made.
			if (interrupt) {
				throw new RuntimeException("transfer interrupted");
			}
			// A new item carrying only the ID and FILESIZE is sent to update, not the item this
			// writer was built with.
			StorageItem newStorageItem = new StorageItem();
			newStorageItem.setID(item.getID());
			newStorageItem.setProperties(getTransferCompleteProperties(bytes));
			storageService.update(newStorageItem);
		}
		catch (RSStorageException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RSStorageException(e.getMessage(), e);
		}
		finally {
			try {if (aInStream != null) {aInStream.close();}} catch (Throwable t) {}
			try {if (out != null) {out.close();}} catch (Throwable t) {}
		}
	}

	public void interrupt() {
		interrupt = true;
	}

}
