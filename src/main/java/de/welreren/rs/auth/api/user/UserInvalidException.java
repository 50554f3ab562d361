/*
 * Builds validation errors for single user fields, each carrying a message template, a
 * machine-readable code and the offending value.
 */
package de.welreren.rs.auth.api.user;

import de.welreren.rs.core.api.RSException;

public class UserInvalidException extends RSException
{

  private static final long serialVersionUID = 1L;

  public UserInvalidException(String aMessage, String aDetailMessage)
  {
    // The detail text is appended after a colon, so byEmail("abc", "bad format") yields the
    // message "user email invalid[{{email}}]: bad format".
    super(aMessage + ": " + aDetailMessage);
    // Generic code; every factory below overwrites it with a field-specific code such as
    // rs.user.invalid.email.
    setCode("rs.user.invalid");
  }

  public static UserInvalidException byEmail(String aEmail, String aDetailMessage)
  {
    UserInvalidException e = new UserInvalidException("user email invalid[{{email}}]", aDetailMessage);
    e.setCode("rs.user.invalid.email");
    // The key matches the {{email}} placeholder in the message.
    e.add("email", aEmail);
    return e;
  }

  public static UserInvalidException byFirstName(String aFirstName, String aDetailMessage)
  {
    UserInvalidException e = new UserInvalidException("user firstname invalid[{{firstname}}]", aDetailMessage);
    e.setCode("rs.user.invalid.firstname");
    e.add("firstname", aFirstName);
    return e;
  }

  public static UserInvalidException byLastName(String aLastName, String aDetailMessage)
  {
    UserInvalidException e = new UserInvalidException("user lastname invalid[{{lastname}}]", aDetailMessage);
    e.setCode("rs.user.invalid.lastname");
    e.add("lastname", aLastName);
    return e;
  }

  public static UserInvalidException byAdminStatus(String aStatus, String aDetailMessage)
  {
    UserInvalidException e = new UserInvalidException("admin user status invalid[{{status}}]", aDetailMessage);
    e.setCode("rs.user.invalid.status.admin");
    e.add("status", aStatus);
    return e;
  }

}
