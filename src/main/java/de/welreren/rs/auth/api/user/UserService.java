package de.welreren.rs.auth.api.user;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.RSUserQuery;
import de.welreren.rs.core.api.RSException;

import java.util.List;

/**
 * Persistence and password handling for users. getByID and getByEmail return null for an unknown
 * user instead of throwing, so callers must check. changePassword needs the current password;
 * resetPassword sets a new one without it. Both throw RSException when the password fails
 * validation. getByQuery never returns null.
 */
public interface UserService
{

  /**
   * Persists the given User
   * @param aUser the User
   * @return the persisted User
   * @throws RSException if persist fails
   */
  public RSUser create(RSUser aUser) throws RSException;

  /**
   * Returns the User by the given ID
   * @param aUserID the ID
   * @return the User if found or null
   * @throws RSException if query fails
   */
  public RSUser getByID(String aUserID) throws RSException;

  /**
   * Returns the User by the given email
   * @param email the email
   * @return the User if found or null
   * @throws RSException if query fails
   */
  public RSUser getByEmail(String email) throws RSException;
  
  /**
   * Updates the given User
   * @param aUser the User
   * @return the updated User
   * @throws RSException if update fails
   */
  public RSUser update(RSUser aUser) throws RSException;

  /**
   * Delete the User by the given ID
   * @param aUserID the ID
   * @throws RSException if delete fails
   */
  public void delete(String aUserID) throws RSException;

  /**
   * Search for Users by the given query
   * @param aQuery the query
   * @return the list of matching users, never null
   * @throws RSException if search fails
   */
  public List<RSUser> getByQuery(RSUserQuery aQuery) throws RSException;

  /**
   * Changes the password of the given user
   * @param aUserID the user id
   * @param aOldPassword the old password
   * @param aNewPassword the new password
   * @return the updated user
   * @throws RSException if password could not be validated or update fails for other reasons
   */
  public RSUser changePassword(String aUserID, String aOldPassword, String aNewPassword) throws RSException;

  /**
   * Resets the password of the given user to the provided password
   * @param aUserID the user id
   * @param aPassword the new password
   * @return the updated user
   * @throws RSException if password could not be validated or update fails for other reasons
   */
  public RSUser resetPassword(String aUserID, String aPassword) throws RSException;
  
}
