/*
 * Orders binary bundles by version through VersionComparator; a null bundle sorts before any
 * non-null bundle, and two nulls compare as equal.
 */
package de.welreren.rs.bin.api.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.util.VersionComparator;

import java.util.Comparator;

public class BinaryBundleVersionComparator implements Comparator<RSBinaryBundle> {
	
	private VersionComparator versionComparator = new VersionComparator();

	@Override
	public int compare(RSBinaryBundle aFirstBundle, RSBinaryBundle aSecondBundle) {
		if (aFirstBundle == null) {
			return (aSecondBundle == null) ? 0 : -1;
		}
		if (aSecondBundle == null) {
			return 1;
		}
		// Null versions inside non-null bundles are passed to VersionComparator unchanged.
		return versionComparator.compare(
				aFirstBundle.getVersion(), 
				aSecondBundle.getVersion());
	}

}
