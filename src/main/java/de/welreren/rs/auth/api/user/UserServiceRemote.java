package de.welreren.rs.auth.api.user;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.core.api.RSEntityRemote;
import de.welreren.rs.core.api.RSException;

/**
 * Remote-facing user access wrapped in RSEntityRemote. Users are found by email or by the current
 * authentication, and a missing user raises RSException rather than returning null.
 */
public interface UserServiceRemote
{
  
  /**
   * Returns the user connected to the current authentication
   * @return the user
   * @throws RSException if user not found
   */
  public RSEntityRemote<RSUser> getByAuthentication() throws RSException;
  
  /**
   * Returns the user by the given email
   * @param aEmail the email to use
   * @return the user
   * @throws RSException if user not found
   */
  public RSEntityRemote<RSUser> getByEmail(String aEmail) throws RSException;
  
  /**
   * Changes the password of the user by the given email and old password
   * @param aEmail the email to use
   * @param aOldPassword the old password to use
   * @param aNewPassword the new password to use
   * @return the updated user object
   * @throws RSException if user not found
   */
  public RSEntityRemote<RSUser> changePassword(String aEmail, String aOldPassword, String aNewPassword) throws RSException;

}
