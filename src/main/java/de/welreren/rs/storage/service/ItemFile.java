package de.welreren.rs.storage.service;

import java.io.File;
import java.io.Serializable;

/**
 * Represents a bundled work file information with the relative file system path:
 * tuple contains details for the directory name
 * and the file name under the same directory. The directory information is in relation
 * to a parent work directory for the specific {@link ItemFileService}.
 */
public class ItemFile implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The (sub) directory name: file system path element.
   */
  public final String    dir;
  /**
   * The file name under the directory {@link #dir}: file system path element.
   */
  public final String    file;

  public ItemFile(String aDir, String aFile) {
    dir       = aDir;
    file      = aFile;
  }

  /**
   * Return the item file (aggregated) relative file system path.
   * @return path
   */
  public String getPath() {
    // A null dir renders as "null". Example: dir "ab", file "x.oms" gives "ab/x.oms" with '/' as
    // separator.
    return new StringBuilder(String.valueOf(dir)).append(File.separator).append(file).toString();
  }
}
