/*
 * Persistence contract for binary bundles: insert, update and delete by ID, plus lookups. The
 * single lookups, by ID or by name, version and platform, return a whole bundle, while selectAll,
 * selectByQuery and selectByNameAndPlatform return lists of strings. Every method may throw a
 * checked Exception.
 */
package de.welreren.rs.bin.service.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;

import java.util.List;

public interface BinaryBundleDAO {

	public abstract void insert(RSBinaryBundle aBundle) throws Exception;

	public abstract RSBinaryBundle selectByID(String aID) throws Exception;

	public abstract RSBinaryBundle selectByNameVersionPlatform(String aName, String aVersion, String aPlatform) throws Exception;
	
	public abstract List<String> selectAll() throws Exception;

	public abstract List<String> selectByQuery(RSBinaryBundleQuery aQuery) throws Exception;

	public abstract List<String> selectByNameAndPlatform(String aName, String aPlatform) throws Exception;

	public abstract void update(RSBinaryBundle aBundle) throws Exception;

	public abstract void delete(String aID) throws Exception;
	
	public abstract void getExclusiveLock() throws Exception;

}
