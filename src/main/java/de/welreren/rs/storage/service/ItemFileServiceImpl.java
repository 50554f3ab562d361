package de.welreren.rs.storage.service;

import de.welreren.rs.core.util.Files;
import de.welreren.rs.storage.api.RSStorageException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default {@link ItemFileService} implementation. The service provides functionality
 * for work file allocation.
 * <p>
 * The work files are located below the {@link #workDir} file system directory. The service
 * is identified by the {@link #getBucket()} property: one {@link ItemFileService bucket}
 * represents a file work space to store items within a well-defined bundle of items.
 *
 * @see StorageItem
 * @see StorageItem#getID()
 * @see StorageItem#getBucket()
 *
 * @see BucketRegistry
 */
public class ItemFileServiceImpl implements ItemFileService {

  /**
   * The file name is the unpadded ID plus this extension, e.g. "1234567.oms".
   */
  private final static String FILE_EXT = ".oms";
  private final static char   FILL_CHAR = '0';

  private Log log = LogFactory.getLog(getClass());

  private File                 workDir;
  private String               bucket = "";
  private boolean              readOnly = false;

  public void start() throws Exception {
    log.info(new StringBuilder("started: bucket[").append(getBucket()).append("]").toString());
  }

  public void stop() {
    log.info("stopped");
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public String getBucket() {
    return bucket;
  }

  @Override
  public synchronized ItemFile create(String aID) throws RSStorageException {
    ItemFile itemFile = get(aID);
    if (itemFile == null) {
      throw new RSStorageException(new StringBuilder("got no file for item[").append(aID).append("]").toString());
    }
    File file = localize(itemFile);
    if (file.exists()) {
      throw new RSStorageException(new StringBuilder("double creation of item-file[")
        .append(file.getAbsolutePath())
        .append("] for item[").append(aID).append("]").toString())
      ;
    }
    File homeDir = localizeDir(itemFile);

    // mkdirs also returns false when the directory already exists, which is normal for items
    // sharing a subdir, so success is judged by exists().
    homeDir.mkdirs();
    if (! homeDir.exists()) {
      throw new RSStorageException(new StringBuilder("creation of item-file home dir[")
        .append(homeDir.getAbsolutePath())
        .append("] failed for item[").append(aID).append("]")
        .toString())
      ;
    }

    return itemFile;
  }

  @Override
  public synchronized boolean delete(String aID) throws RSStorageException {
    if (aID == null) {
      // A null ID counts as nothing to delete and reports success.
      return true;
    }
    ItemFile itemFile = get(aID);
    File file = localize(itemFile);
    boolean deleted = Files.delete(file);
    return deleted;
  }

  private String createFilledID(String aID) {
    StringBuffer idBuf = new StringBuffer(aID);
    // IDs shorter than 12 chars are left-padded; longer IDs are kept whole.
    int fillLength = 12;
    while(idBuf.length() < fillLength) {
      idBuf.insert(0, FILL_CHAR);
    }
    return idBuf.toString();
  }

  /**
   * Create a subdir path from the given <code>aID</code> argument:
   * the ID is left-filled with {@link #FILL_CHAR} to at least 12 chars, then its first
   * 10 chars are split into 5 subdirs of 2 chars each, joined by File.separator
   * in reverse order (the last pair first).
   *
   * @param aID
   * @return subdir
   */
  private String createDirPath(String aID) {
    // Example: ID "1234567" becomes "000001234567". Its pairs 00,00,01,23,45 in reverse give
    // "45/23/01/00/00".
    String filledID = createFilledID(aID);
    StringBuffer buf = new StringBuffer();

    int pathDepth = 5;
    // Chars 10 and 11 are never used, so IDs that differ only there share a directory, e.g. up to
    // 100 consecutive numeric IDs.
    for(int i = pathDepth-1; i >= 0; i--) {
      buf.append(filledID.charAt(i*2)).append(filledID.charAt(i*2+1));
      if (i > 0) {
        buf.append(File.separator);
      }
    }
    return buf.toString();
  }

  @Override
  public String getWorkDir() {
    // Without a configured workDir an empty string is returned.
    return workDir == null ? "" : workDir.getAbsolutePath();
  }

  @Override
  public ItemFile get(String aID) {
    if (aID == null) {
      // localize rejects the null with a RuntimeException; create reports it as an
      // RSStorageException instead.
      return null;
    }
    String dirPath = createDirPath(aID);
    return new ItemFile(dirPath, new StringBuilder(aID).append(FILE_EXT).toString());
  }

  @Override
  public File localize(ItemFile aItemFile) {
    if (aItemFile == null) {
      throw new RuntimeException("no itemfile");
    }
    // If workDir is null, java.io.File resolves the path against the process working directory.
    return new File(workDir, aItemFile.getPath());
  }

  private File localizeDir(ItemFile aItemFile) {
    return new File(workDir, aItemFile.dir);
  }

  private File localize(String aID, boolean aReadable) throws RSStorageException {
    File result = localize(get(aID));
    // Read mode requires the file to exist.
    if (aReadable && ! result.exists()) {
      throw new RSStorageException(new StringBuilder("file does not exist[")
        .append(result.getAbsolutePath())
        .append("]").toString())
      ;
    }
    // Write mode requires the file to be absent.
    if(! aReadable && result.exists()) {
      throw new RSStorageException(new StringBuilder("file already exists[")
        .append(result.getAbsolutePath())
        .append("]").toString())
      ;
    }
    return result;
  }

  @Override
  public File localizeSilently(String aID) {
    // No existence check. A null ID leads to the RuntimeException in localize.
    return localize(get(aID));
  }

  @Override
  public File localizeForRead(String aID) throws RSStorageException {
    return localize(aID, true);
  }

  @Override
  public File localizeForWrite(String aID) throws RSStorageException {
    return localize(aID, false);
  }

  public void setWorkDir(String aWorkDirPath) {
    workDir = new File(aWorkDirPath);
  }

  public void setBucket(String aBucket) {
    bucket = aBucket;
  }

  public void setReadOnly(boolean aReadOnly) {
    readOnly = aReadOnly;
  }
}
