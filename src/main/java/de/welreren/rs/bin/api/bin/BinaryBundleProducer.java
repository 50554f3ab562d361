/*
 * Write side of binary bundle management: create, update and delete all carry Spring Security's
 * @Secured, so when method security is enabled only callers holding ROLE_RS_MANAGER_BINARY may
 * call them.
 */
package de.welreren.rs.bin.api.bin;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.core.api.RSException;

import org.springframework.security.access.annotation.Secured;

public interface BinaryBundleProducer {

	@Secured("ROLE_RS_MANAGER_BINARY")
	public RSBinaryBundle create(RSBinaryBundle aBinaryBundle) throws RSException;

	@Secured("ROLE_RS_MANAGER_BINARY")
	public RSBinaryBundle update(RSBinaryBundle aBinaryBundle) throws RSException;
	
	@Secured("ROLE_RS_MANAGER_BINARY")
	public void delete(String id) throws RSException;
	
}
