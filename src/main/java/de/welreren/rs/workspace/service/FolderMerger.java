/*
 * Copies the contents of a source directory into a destination directory recursively, replacing
 * files of the same name and keeping destination files that have no counterpart. mergeFolder
 * checks its arguments, reports start, hands each top-level entry to doMerge, which recurses into
 * subfolders, and then reports stop. Each copy, overwrite and newly made folder is reported to the
 * callback on the way.
 */
package de.welreren.rs.workspace.service;

import de.welreren.rs.core.util.Files;

import java.io.File;

public class FolderMerger {

  public FolderMerger() {
  }
  
  public void mergeFolder(File aSource, File aDestination, FolderMergerCallback aCallback) throws Exception {
    // A null callback is replaced here, so the rest of the merge can call it without null checks.
    FolderMergerCallback callback = aCallback != null ? aCallback : new VoidFolderMergerCallback();
    
    if (aSource == null) {
      throw new Exception("no source");
    }
    if (aDestination == null) {
      throw new Exception("no destination");
    }
    if (!aSource.exists()) {
      throw new Exception(new StringBuilder("source does not exist[").append(aSource.getAbsolutePath()).append("]").toString());
    }
    // The destination is created before the source is checked to be a directory, so a plain-file
    // source still leaves the new destination folders behind.
    if (!aDestination.exists()) {
      if (!aDestination.mkdirs()) {
        throw new Exception(new StringBuilder("destination does not exist[").append(aDestination.getAbsolutePath()).append("] and can not be created").toString());
      }
    }
    if (!aSource.isDirectory()) {
      throw new Exception(new StringBuilder("source is not a directory[").append(aSource.getAbsolutePath()).append("]").toString());
    }
    if (!aDestination.isDirectory()) {
      throw new Exception(new StringBuilder("destination is not a directory[").append(aDestination.getAbsolutePath()).append("]").toString());
    }
    // Alle Vorbedingungen sind erfüllt
    callback.onStart(aSource, aDestination);
    File[] sourceFiles = aSource.listFiles();
    if (sourceFiles != null) {
      for (File next: sourceFiles) {
        doMerge(next, aDestination, callback);
      }
    }
    callback.onStop(aSource, aDestination);
  }
  
  private void doMerge(File aSource, File aDestination, FolderMergerCallback aCallback) throws Exception  {
    // Kopie eines Einzelfiles
    if (!aSource.isDirectory()) { // Ein normaler Fall
      File destFile = new File(aDestination, aSource.getName());
      // Existence is tested before the copy, since after a successful copy the file would exist
      // and every copy would look like an overwrite.
      boolean overwrite = destFile.exists();
      Files.copy(aSource, destFile);
      if (overwrite) {
        aCallback.onOverwrite(destFile, aSource);
      }
      else {
        aCallback.onCopy(destFile);
      }
    }
    // rekursives hüpfen ...
    else {
      File destDir = new File(aDestination, aSource.getName());
      // An already existing folder is reused and not reported; mkdir suffices because its parent
      // was made one recursion level up.
      if (!destDir.exists()) {
        destDir.mkdir();
        if (!destDir.exists()) {
          throw new Exception(new StringBuilder("can not create folder[").append(destDir.getAbsolutePath()).append("]").toString());
        }
        aCallback.onCreateFolder(destDir);
      }
      File[] sourceFiles = aSource.listFiles();
      if (sourceFiles != null) {
        for (File next: sourceFiles) {
          doMerge(next, destDir, aCallback);
        }
      }
    }
  }
  
}
