/*
 * Read side of binary bundle management: looking up by ID or by query is @Secured for
 * ROLE_RS_PRODUCTION or ROLE_RS_MANAGER_BINARY.
 */
package de.welreren.rs.bin.api.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.RSBinaryBundleQuery;
import de.welreren.rs.bin.api.RSBinaryBundleQueryResult;
import de.welreren.rs.core.api.RSException;

import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface BinaryBundleProvider {

	@Secured({"ROLE_RS_PRODUCTION", "ROLE_RS_MANAGER_BINARY"})
	public RSBinaryBundle getByID(String id) throws RSException;

	@Secured({"ROLE_RS_PRODUCTION", "ROLE_RS_MANAGER_BINARY"})
	public RSBinaryBundleQueryResult getByQuery(RSBinaryBundleQuery aQuery) throws RSException;

	/**
	 * Listing every bundle is narrower than the lookups above and allows only
	 * ROLE_RS_MANAGER_BINARY.
	 */
	@Secured("ROLE_RS_MANAGER_BINARY")
	public List<RSBinaryBundle> getAll() throws RSException;
	
}
