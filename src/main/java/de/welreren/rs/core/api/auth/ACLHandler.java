/*
 * Declares one operation that deletes an access control entry by its ID.
 */
package de.welreren.rs.core.api.auth;

import de.welreren.rs.core.api.RSException;

public interface ACLHandler {
  
  void deleteACL(String aID) throws RSException;
}
