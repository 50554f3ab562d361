/*
 * Holds the outcome of fetching a binary bundle: the bundle itself, the bundle directory, a flag
 * telling whether a cached copy was used, and a query result.
 */
package de.welreren.rs.bin.api;

import java.io.File;
import java.io.Serializable;

public class RSBinaryBundleFetchResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean cacheHit;

	private File binaryBundleDir;

	/**
	 * Each field stays null or false until its setter is called; this class does not fill in any
	 * of them itself.
	 */
	private RSBinaryBundle binaryBundle;
	
	private RSBinaryBundleQueryResult queryResult;
	
	public boolean isCacheHit() {
		return cacheHit;
	}
	
	public void setCacheHit(boolean aCacheHit) {
		this.cacheHit = aCacheHit;
	}
	
	public File getBinaryBundleDir() {
		return binaryBundleDir;
	}
	
	public void setBinaryBundleDir(File aBinaryBundleDir) {
		this.binaryBundleDir = aBinaryBundleDir;
	}

	public RSBinaryBundle getBinaryBundle() {
		return binaryBundle;
	}

	public void setBinaryBundle(RSBinaryBundle aBinaryBundle) {
		this.binaryBundle = aBinaryBundle;
	}

	public RSBinaryBundleQueryResult getQueryResult() {
		return queryResult;
	}

	public void setQueryResult(RSBinaryBundleQueryResult aQueryResult) {
		this.queryResult = aQueryResult;
	}

}
