/*
 * Orders dot-separated version strings numerically, segment by segment, with null sorting before
 * any non-null value.
 */
package de.welreren.rs.core.util;

import java.util.Comparator;

public class VersionComparator implements Comparator<String> {

	@Override
	public int compare(String aFirstVersion, String aSecondVersion) {
		if (aFirstVersion == null) {
			return (aSecondVersion == null) ? 0 : -1;
		}
		if (aSecondVersion == null) {
			return 1;
		}
		String[] fva = aFirstVersion.split("\\.");
		String[] sva = aSecondVersion.split("\\.");
		try {
			int i;
			for (i = 0; (i < fva.length) && (i < sva.length); i++) {
				int fvi = Integer.parseInt(fva[i]);
				int svi = Integer.parseInt(sva[i]);
				if (fvi != svi) {
					break;
				}
			}
			if ((i >= fva.length) || (i >= sva.length)) {
				// Reached only when all shared segments match, so the longer string is greater:
				// "1.2" against "1.2.0" gives -1.
				return (fva.length < sva.length) ? -1 : ((fva.length == sva.length) ? 0 : 1);
			}
			else {
				// The first differing segment decides, e.g. "1.10" against "1.9" gives 10 - 9 = 1.
				return Integer.parseInt(fva[i]) - Integer.parseInt(sva[i]);
			}
		}
		catch (RuntimeException e) {
			throw new RuntimeException(new StringBuilder("invalid version(s)[").append(aFirstVersion).append("][").append(aSecondVersion).append("]").toString()); 
		}
	}

}
