/*
 * Defines how to obtain a binary bundle into a given directory, either by its ID or by a query,
 * with an InterruptController passed along and failures reported as RSException.
 */
package de.welreren.rs.bin.api.bin;

import de.welreren.rs.bin.api.RSBinaryBundleFetchResult;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;

public interface BinaryBundleFetcher {

	RSBinaryBundleFetchResult fetchBinaryBundleByID(
			File binaryBundleDir, 
			String id, 
			InterruptController aInterruptController) throws RSException;

	RSBinaryBundleFetchResult fetchRecentBinaryBundle(
			File binaryBundleDir, 
			RSBinaryBundleQuery aQuery, 
			InterruptController aInterruptController) throws RSException;

}
