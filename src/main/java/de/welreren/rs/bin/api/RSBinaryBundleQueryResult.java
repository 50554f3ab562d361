/*
 * Pairs a binary bundle query with the list of bundles returned for it; getBundles returns null
 * until setBundles has been called.
 */
package de.welreren.rs.bin.api;

import java.io.Serializable;
import java.util.List;

public class RSBinaryBundleQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private RSBinaryBundleQuery query;

	private List<RSBinaryBundle> bundles;

	public RSBinaryBundleQuery getQuery() {
		return query;
	}

	public void setQuery(RSBinaryBundleQuery aQuery) {
		this.query = aQuery;
	}

	public List<RSBinaryBundle> getBundles() {
		return bundles;
	}

	public void setBundles(List<RSBinaryBundle> aBundles) {
		this.bundles = aBundles;
	}
}
