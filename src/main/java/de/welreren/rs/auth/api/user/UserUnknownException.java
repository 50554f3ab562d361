/*
 * Signals a lookup for a user that does not exist, either by email or by ID.
 */
package de.welreren.rs.auth.api.user;

import de.welreren.rs.core.api.RSException;

public class UserUnknownException extends RSException
{

  private static final long serialVersionUID = 1L;

  /**
   * This constructor is private, so instances come only from the factories, and each factory
   * replaces this generic code with rs.user.unknown.email or rs.user.unknown.id.
   */
  private UserUnknownException(String aMessage)
  {
    super(aMessage);
    setCode("rs.user.unknown");
  }

  public static UserUnknownException byEmail(String aEmail)
  {
    UserUnknownException e = new UserUnknownException("unknown user e-mail[{{email}}]");
    e.setCode("rs.user.unknown.email");
    e.add("email", aEmail);
    return e;
  }

  public static UserUnknownException byID(String aID)
  {
    UserUnknownException e = new UserUnknownException("unknown user id[{{id}}]");
    e.setCode("rs.user.unknown.id");
    e.add("id", aID);
    return e;
  }

}
