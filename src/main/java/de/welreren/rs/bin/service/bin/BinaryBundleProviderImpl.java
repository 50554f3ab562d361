/*
 * Read-side counterpart to the producer: lookups by ID, by query and of all bundles are each
 * forwarded to the BinaryBundleService given to setTarget. Results come back unchanged, with no
 * caching or filtering, so null or empty results are whatever that service returns.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.bin.api.bin.BinaryBundleProvider;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.api.RSException;

import java.util.List;

public class BinaryBundleProviderImpl implements BinaryBundleProvider {

	private BinaryBundleService target;

	@Override
	public RSBinaryBundle getByID(String aID) throws RSException {
		return target.getByID(aID);
	}

	@Override
	public RSBinaryBundleQueryResult getByQuery(RSBinaryBundleQuery aQuery)	throws RSException {
		return target.getByQuery(aQuery);
	}

	@Override
	public List<RSBinaryBundle> getAll() throws RSException {
		return target.getAll();
	}

	public void setTarget(BinaryBundleService aTarget) {
		target = aTarget;
	}

}
