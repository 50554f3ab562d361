/*
 * Declares, in a single interface, the same create, update, delete and lookup operations as
 * BinaryBundleProducer and BinaryBundleProvider, but with no @Secured annotations, so these
 * declarations carry no role restrictions of their own.
 */
package de.welreren.rs.bin.api.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.core.api.RSException;

import java.util.List;

public interface BinaryBundleService {

	public RSBinaryBundle create(RSBinaryBundle aBinaryBundle) throws RSException;

	public RSBinaryBundle update(RSBinaryBundle aBinaryBundle) throws RSException;
	
	public void delete(String id) throws RSException;

	public RSBinaryBundle getByID(String id) throws RSException;

	public RSBinaryBundleQueryResult getByQuery(RSBinaryBundleQuery aQuery) throws RSException;

	public List<RSBinaryBundle> getAll() throws RSException;
	
}
