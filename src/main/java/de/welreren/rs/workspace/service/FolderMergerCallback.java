/*
 * Hooks that FolderMerger calls around a merge and for each copied file, overwritten file and
 * newly created folder.
 */
package de.welreren.rs.workspace.service;

import java.io.File;

public interface FolderMergerCallback {
  
  void onStart(File aSource, File aDestination);
  void onStop(File aSource, File aDestination);
  void onCopy(File aFile);
  void onCreateFolder(File aFolder);
  void onOverwrite(File aOld, File aNew);
}
