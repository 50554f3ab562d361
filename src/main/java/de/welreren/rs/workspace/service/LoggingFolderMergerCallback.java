/*
 * Writes each merge event as one info line to the log given at construction, naming files and
 * folders by absolute path.
 */
package de.welreren.rs.workspace.service;

import java.io.File;

import org.apache.commons.logging.Log;

public class LoggingFolderMergerCallback implements FolderMergerCallback {

  /**
   * Must not be null, since every callback dereferences it.
   */
  private Log log;
  /**
   * @param aLog
   */
  public LoggingFolderMergerCallback(Log aLog) {
    this.log = aLog;
  }

  @Override
  public void onStart(File aSource, File aDestination) {
    // Start and stop lines name the same pair of folders, so one merge can be matched up in the
    // log.
    log.info(new StringBuilder("start merging folder[")
    .append(aSource.getAbsolutePath())
    .append("] into folder[")
    .append(aDestination.getAbsolutePath())
    .append("]").toString());
  }

  @Override
  public void onStop(File aSource, File aDestination) {
    log.info(new StringBuilder("stopped merging folder[")
    .append(aSource.getAbsolutePath())
    .append("] into folder[")
    .append(aDestination.getAbsolutePath())
    .append("]").toString());
  }

  @Override
  public void onCopy(File aFile) {
    log.info(new StringBuilder("copied file[").append(aFile.getAbsolutePath()).append("]").toString());
  }

  @Override
  public void onCreateFolder(File aFolder) {
    log.info(new StringBuilder("created folder[").append(aFolder.getAbsolutePath()).append("]").toString());
  }

  @Override
  public void onOverwrite(File aOld, File aNew) {
    // aOld is the destination file that was replaced and aNew the source it was copied from, in
    // the order FolderMerger passes them.
    log.info(new StringBuilder("file[")
    .append(aOld.getAbsolutePath())
    .append("] is overwritten by file[")
    .append(aNew.getAbsolutePath())
    .append("]").toString());
  }

}
