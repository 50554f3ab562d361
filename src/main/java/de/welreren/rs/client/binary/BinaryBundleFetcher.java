/*
 * Contract for downloading a binary bundle into a local file, either the most recent one that
 * matches a query or one picked by its ID, with an optional InterruptController to stop the
 * download.
 */
package de.welreren.rs.client.binary;

import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;

public interface BinaryBundleFetcher {

	RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController) throws RSException;
	
	/**
	 * The four-argument forms take aAuthenticated, which tells the implementation whether the
	 * calling thread is already authenticated.
	 */
	RSBinaryBundleFetchResult fetchRecentBinaryBundle(File aDestination, RSBinaryBundleQuery aQuery, InterruptController aController, boolean aAuthenticated) throws RSException;
	
	RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController) throws RSException;
	
	RSBinaryBundleFetchResult fetchBinaryBundleByID(File aDestination, String aBundleID, InterruptController aController, boolean aAuthenticated) throws RSException;
}
