/*
 * Signals that the user with the given email is not active. It sets the code rs.user.not-active
 * and stores the email under the key named by the message placeholder; the second constructor also
 * keeps the cause.
 */
package de.welreren.rs.auth.api.user;

import de.welreren.rs.core.api.RSException;

public class UserNotActiveException extends RSException
{

  private static final long serialVersionUID = 1L;

  public UserNotActiveException(String aEmail)
  {
    super("user is not active[{{email}}]");
    setCode("rs.user.not-active");
    add("email", aEmail);
  }
  
  public UserNotActiveException(String aEmail, Throwable aT)
  {
    super("user is not active[{{email}}]", aT);
    setCode("rs.user.not-active");
    add("email", aEmail);
  }
}
