/*
 * Declares create, read, update and delete operations on RSUserACL records by ID or by user, with
 * variants that include system users and basic roles or role names. It also declares lookups by
 * role, listings of custom and basic role names, and a consistency check over all ACL data. Every
 * method reports failure by throwing RSException.
 */
package de.welreren.rs.auth.api.user;

import de.welreren.rs.auth.api.RSUserACL;
import de.welreren.rs.core.api.RSException;

import java.util.List;

public interface UserACLService
{

  public RSUserACL create(RSUserACL aUserACL) throws RSException;

  public RSUserACL getByID(String aUserACLID) throws RSException;

  public RSUserACL update(RSUserACL aBackend) throws RSException;

  public RSUserACL updateWithRoleNames(RSUserACL aUserACL) throws RSException;

  public void delete(String aBackendID) throws RSException;

  public RSUserACL getByUser(String aUserID) throws RSException;

  public RSUserACL getWithSystemUsersAndBasicRolesByUser(String user) throws RSException;

  public RSUserACL getWithSystemUsersAndBasicRoleNamesByUser(String user) throws RSException;

  public List<RSUserACL> getByRole(String aRoleID) throws RSException;
  
  public List<String> getAllCustomRoleNames() throws RSException;

  public List<String> getAllBasicRoleNames() throws RSException;
  
  /**
   * Validates complete acl data set to check consistency
   * @throws RSException if validation fails
   */
  public void validateContent() throws RSException;

}
