/*
 * Serves stored data for a locator through a reader obtained from the storage reader factory.
 * getFile waits until the data is available, loads it into a local file and wraps any failure as
 * an RSException after logging it. getItem returns the reader's item at once, without waiting.
 */
package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;
import de.welreren.rs.workspace.api.data.DataReader;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a data reader<br/>
 * <br/>
 *
 */
public class DataReaderImpl implements DataReader<StorageItem> {
  
  // logging facilities
  private Log log = LogFactory.getLog(getClass());
  // the reader factory 
  private final StorageReaderFactory readerFactory;

  /**
   * creates a new data reader instance<br/>
   * <br/>
   * @param aReaderFactory the readerFactory
   */
  public DataReaderImpl(StorageReaderFactory aReaderFactory) throws RSException {
    readerFactory = aReaderFactory;
  }

  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataReader#getFile(java.lang.String)
   */
  @Override
  public File getFile(String aLocator) throws RSException {
    log.info(new StringBuilder()
      .append("read file started")
      .append(" for locator[").append(aLocator).append("]")
      .toString());
    // The reader is obtained outside the try, so a failure here is neither logged nor wrapped by
    // the catch below.
    final StorageReader reader = readerFactory.getReader(aLocator);
    try {
      // This marks the time of the last progress message, not the start of the wait; the loop
      // itself has no upper time bound.
      long waited = System.currentTimeMillis();
      while (! reader.isDataAvailable()) {
        // Polls every 500 ms; an interrupt makes sleep throw, and the catch below turns that into
        // an RSException.
        Thread.sleep(500);
        // Example: after 41 polls (about 20.5 s) the difference passes 20000 ms, one waiting
        // message is logged and the timer restarts, giving roughly one message every 20 seconds.
        if (System.currentTimeMillis()-waited>20000) {
          log.info(new StringBuilder()
            .append("waiting for file")
            .append(" with locator[").append(aLocator).append("]")
            .append(" ...")
            .toString());
          waited = System.currentTimeMillis();
        }
      }
      // load is reached only after isDataAvailable has returned true.
      File file = reader.load();
      log.info(new StringBuilder()
        .append("read complete")
        .append(" for locator[").append(aLocator).append("]")
        .append(" file[").append(file.getAbsolutePath()).append("]")
        .toString());
      return file;
    } catch (Exception e) {
      log.warn(new StringBuilder()
        .append("read file failed")
        .append(" for locator[").append(aLocator).append("]")
        .append(" -> ").append(e.getMessage())
        .toString());
      // Any exception, including unchecked ones, is rethrown with its message and original cause.
      throw new RSException(e.getMessage(),e);
    }
  }


  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataReader#getItem(java.lang.String)
   */
  @Override
  public StorageItem getItem(String aLocator) throws RSException {
    final StorageReader reader = readerFactory.getReader(aLocator);
    // Unlike getFile, this does not wait for data availability and does not catch or log failures.
    final StorageItem  item = reader.getItem();
    return item;
  }
  
}
