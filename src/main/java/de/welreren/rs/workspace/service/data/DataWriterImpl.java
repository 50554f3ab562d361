package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.client.StorageWriter;
import de.welreren.rs.storage.api.client.StorageWriterFactory;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataWriter;

import java.io.File;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a data writer<br/>
 * <br/>
 *
 */
public class DataWriterImpl implements DataWriter {

  // logging facilities
  private Log log = LogFactory.getLog(getClass());
  // the storage writer factory
  private final StorageWriterFactory writerFactory;
  // the temp directory to work in
  private File tempDir;

  /**
   * the constructor (instance reference to store the writer factory)<br/>
   * <br/>
   * @param aWriterFactory the storage writer factory
   * @param aWSObject the workspace object (not used)
   */
  public DataWriterImpl(StorageWriterFactory aWriterFactory, RSWorkspaceObject aWSObject) throws RSException {
    // The workspace object is accepted but not kept.
    super();
    writerFactory = aWriterFactory;
  }

  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataWriter#submit(java.io.File, java.util.Properties)
   */
  @Override
  public String submit(File aFile, Properties aProperties) throws RSException {
    // The file is stored under its own name, so /tmp/a.pdf is stored as "a.pdf".
    return submit(aFile, aFile.getName(), aProperties);
  }
  
  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataWriter#submit(java.io.File, java.lang.String, java.util.Properties)
   */
  @Override
  public String submit(File aFile, String aName, Properties aProperties) throws RSException {
    log.info(new StringBuilder()
      .append("submit started:")
      .append(" file[").append(aFile.getAbsolutePath()).append("]")
      .append(" name[").append(aName).append("]")
      .toString());
    // A fresh writer is used per submit, with a default allocation hint. It is obtained outside
    // the try, so a failure here triggers no rollback.
    StorageWriter writer = writerFactory.getWriter(new StorageItemAllocateHint());
    try {
      String item = writer.store(aFile, aName);
      // This holds the time of the last protraction. While the transfer is pending, the writer is
      // protracted about every 5 s.
      long protracted = System.currentTimeMillis();
      while (! writer.isTransferred()) {
        Thread.sleep(500);
        // With 500 ms sleeps, protract fires on roughly every eleventh poll, just over 5 s after
        // the previous mark.
        if (System.currentTimeMillis() - protracted > 5000) {
          writer.protract();
          protracted = System.currentTimeMillis();
        }
      }
      // Commit happens only after the transfer has finished. The properties go with the commit,
      // not with the store.
      writer.commit(aProperties);
      log.info(new StringBuilder()
        .append("submit complete:")
        .append(" file[").append(aFile.getAbsolutePath()).append("]")
        .append(" name[").append(aName).append("]")
        .append(" -> item[").append(item).append("]")
        .toString());
      return item;
    } catch (Exception e) {
      log.warn(new StringBuilder()
        .append("submit failed:")
        .append(" file[").append(aFile.getAbsolutePath()).append("]")
        .append(" name[").append(aName).append("] ")
        .append(" -> ").append(e.getMessage())
        .toString());
      // Rollback errors are only logged, so the caller receives the original failure wrapped, not
      // the rollback error.
      try {
        writer.rollback();
      } catch (Throwable t) {
        log.warn(new StringBuilder()
          .append("can not rollback storage-writer: ").append(t.getMessage())
          .toString());
      }
      throw new RSException(e.getMessage(),e);
    }
  }

  
  /**
   * sets the temp-dir used for temporary files<br/>
   * <br/>
   * @param aString the location of the temp-dir
   */
  public void setTempDir(String aString) {
    // A null argument keeps the previous value. If no value was ever set, getTempDir falls back to
    // the system temp dir.
    if (aString != null) {
      tempDir = new File(aString);
    }
  }
  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * @see de.welreren.rs.workspace.api.data.DataWriter#getTempDir()
   */
  @Override
  public File getTempDir() {
    // The system temp dir is fixed on first use. A later non-null setTempDir still replaces it.
    if (tempDir == null) {
      tempDir = new File(System.getProperty("java.io.tmpdir"));
    }
    return tempDir;
  }
}
