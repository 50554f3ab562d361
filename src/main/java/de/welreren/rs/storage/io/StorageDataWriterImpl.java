/*
 * Copies the content for one storage item into the work file that the item's assigned bucket
 * provides for writing, and does so on a background thread. Each writeData call first marks the
 * item TRANSFER_ACTIVE through the StorageService. It then starts a thread that streams the data
 * via doTransfer. That thread finally records TRANSFER_COMPLETE with the byte count, or
 * TRANSFER_ERROR on failure. The interrupt flag is shared between the caller's thread and the
 * transfer thread.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.service.BucketRegistry;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the {@link StorageDataWriter} data I/O interface sends the
 * data content into the work file assigned to {@link StorageItem}: The content file is
 * allocated by the {@link BucketRegistry}. Data transfer runs in a separate thread from the
 * data input into the target work file, which must not exist yet. During transfer
 * the item is tagged with the {@link StorageItemStatus#TRANSFER_ACTIVE} transfer status.
 * After transfer has successfully completed the item will be tagged with the
 * {@link StorageItemStatus#TRANSFER_COMPLETE}, otherwise with {@link StorageItemStatus#TRANSFER_ERROR}.
 *
 * @see StorageService#setTransferStatus
 */
public class StorageDataWriterImpl implements StorageDataWriter {

  /**
   * Copy buffer size: 0x10000 is 65536 bytes, so each read moves at most 64 KiB.
   */
  private static final int K_64      = 0x10000;

  private Log log = LogFactory.getLog(getClass());

  private final StorageService           storageService;
  private final BucketRegistry           bucketRegistry;
  private final StorageItem              item;
  /**
   * Volatile so that a call to interrupt from another thread is seen by the copy loop. It is never
   * cleared, so once set, every later transfer by this instance ends with the interrupted
   * exception.
   */
  private volatile boolean               interrupt = false;

  public StorageDataWriterImpl(StorageService aStorageService, BucketRegistry aBucketRegistry, StorageItem aItem) {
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
   * Builds the properties passed with TRANSFER_COMPLETE: FILESIZE holds the copied byte count in
   * decimal, e.g. 70000 bytes gives "70000".
   */
  private Properties getTransferCompleteProperties(long aBytes) {
    Properties p = new Properties();
    p.setProperty("FILESIZE", String.valueOf(aBytes));
    return p;
  }

  @Override
  public void writeData(final File aFile) throws RSStorageException {
    if (aFile == null) {
      throw new RSStorageException("illegal null-file");
    }
    try {
      // Set synchronously before the thread starts, so the caller sees ACTIVE once this method
      // returns. If it fails, the exception propagates and no thread is started.
      storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ACTIVE, null);
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // Runs on the new thread after writeData has already returned, so the outcome is
            // reported only through the transfer status.
            long bytes = doTransfer(aFile);
            storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_COMPLETE, getTransferCompleteProperties(bytes));
          }
          catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
              // If even the error status cannot be stored, the failure is only logged, since
              // nothing on this thread can report it further.
              storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ERROR, null);
            }
            catch (Exception ex) {
              log.error(ex.getMessage(), ex);
            }
          }
        }
      });
      t.setName(new StringBuilder("storage-data-writer@").append(t.hashCode()).toString());
      t.start();
    }
    catch (RSStorageException e) {
      // Rethrown unchanged; any other exception is wrapped in an RSStorageException.
      throw e;
    }
    catch (Exception e) { throw new RSStorageException(e.getMessage(), e); }
  }

  @Override
  public void writeData(final InputStream aInStream) throws RSStorageException {
    if (aInStream == null) {
      throw new RSStorageException("no inputstream");
    }
    try {
      // Same flow as the File variant. doTransfer closes the stream, so the writer takes over
      // ownership of it.
      storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ACTIVE, null);
      Thread t = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            long bytes = doTransfer(aInStream);
            storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_COMPLETE, getTransferCompleteProperties(bytes));
          }
          catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
              storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ERROR, null);
            }
            catch (Exception ex) {
              log.error(ex.getMessage(), ex);
            }
          }
        }
      });
      t.start();
    }
    catch (RSStorageException e) {
      throw e;
    }
    catch (Exception e) { throw new RSStorageException(e.getMessage(), e); }
  }

  @Override
  public void interrupt() {
    interrupt = true;
  }

  private long doTransfer(File aFile) throws Exception {
    // The file is opened on the transfer thread, so a missing or unreadable file ends as
    // TRANSFER_ERROR rather than as an exception from writeData.
    return doTransfer(new FileInputStream(aFile));
  }

  private long doTransfer(InputStream aInStream) throws Exception {
    try {
      OutputStream out  = null;
      long bytes = 0L;
      try {
        // The bucket is looked up from the item's bucket property. localizeForWrite resolves the
        // target path from the item ID and, per its contract, throws if that file already exists.
        File targetFile = bucketRegistry.getAssigned(item).localizeForWrite(item.getID());
        out = new FileOutputStream(targetFile, false /*append*/);
        byte[] buf = new byte[K_64];
        int len;
        // Stops at end of stream or once interrupt is set; a chunk read after the flag is set is
        // not written. Bytes add up per read, e.g. reads of 65536 and 4464 bytes give 70000.
        while ((len = aInStream.read(buf)) > 0 && !interrupt) {
          out.write(buf, 0, len);
          bytes += len;
        }
      }
      finally {
        // Both streams are closed even after a failure, and close errors are ignored so they
        // cannot replace the transfer's own outcome.
        try { if (aInStream != null) aInStream.close(); } catch (Throwable e) {}
        try { if (out != null ) out.close();       } catch (Throwable e) {}
      }

      // Checked after closing so the streams are released first; the exception makes the thread
      // record TRANSFER_ERROR.
      if (interrupt) throw new RuntimeException("transfer interrupted");

      return bytes;
    }
    catch (Exception e) {
      // Logs only the message here and rethrows; the thread's handler then logs the full stack
      // trace.
      log.error(new StringBuilder("transfer failed ").append(e.getMessage()).toString());
      throw e;
    }
  }
}
