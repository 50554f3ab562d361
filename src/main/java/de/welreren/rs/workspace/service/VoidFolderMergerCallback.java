/*
 * Implements FolderMergerCallback with empty bodies for every event, for use where a folder merge
 * needs a callback but start, stop, copy, folder-creation and overwrite events should be ignored.
 */
package de.welreren.rs.workspace.service;

import java.io.File;

/**
 * void folder merger callback
 */
public class VoidFolderMergerCallback implements FolderMergerCallback {
	@Override
	public void onStart(File aSource, File aDestination) {
	}
	
	@Override
	public void onStop(File aSource, File aDestination) {
	}

	@Override
	public void onCopy(File aFile) {
	}
	
	@Override
	public void onCreateFolder(File aFolder) {
	}
	
	@Override
	public void onOverwrite(File aOld, File aNew) {
	}
}
