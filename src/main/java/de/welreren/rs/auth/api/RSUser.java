/*
 * Serializable user record extending RSEntity, holding names, password, email, status and backend
 * as plain fields with getters and setters. The admin and production flags are not stored: they
 * are derived by comparing the email with the constants admin and production, and exposed again as
 * getIsAdmin and getIsProduction.
 */
package de.welreren.rs.auth.api;

import de.welreren.rs.core.api.RSEntity;

import java.io.Serializable;

public class RSUser extends RSEntity implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String ONLINE = "online";
  public static final String ADMIN_USER = "admin";
  public static final String PRODUCTION_USER = "production";

  private String firstName;
  private String lastName;
  /**
   * Holds whatever value is set; the user service tests show that stored users carry a value
   * different from the plain password given.
   */
  private String password;
  private String email;
  private RSUserStatus status;
  private String backend;
  
  public RSUserStatus getStatus()
  {
    return status;
  }
  public void setStatus(RSUserStatus aStatus)
  {
    status = aStatus;
  }
  public String getBackend()
  {
    return backend;
  }
  public void setBackend(String aBackend)
  {
    backend = aBackend;
  }
  public String getFirstName()
  {
    return firstName;
  }
  public void setFirstName(String aFirstName)
  {
    firstName = aFirstName;
  }
  public String getLastName()
  {
    return lastName;
  }
  public void setLastName(String aLastName)
  {
    lastName = aLastName;
  }
  public String getEmail()
  {
    return email;
  }
  public void setEmail(String aEmail)
  {
    email = aEmail;
  }
  public String getPassword()
  {
    return password;
  }
  public void setPassword(String aPassword)
  {
    password = aPassword;
  }
  public boolean isAdmin()
  {
    // Equality runs on the constant, so a null email simply yields false.
    return ADMIN_USER.equals(getEmail());
  }

  /* abgeleiteter Wert; der Setter ignoriert die Eingabe */
  public boolean getIsAdmin()
  {
    return isAdmin();
  }
  public void setIsAdmin(boolean aValue)
  {
  }
  // production
  public boolean isProduction()
  {
    return PRODUCTION_USER.equals(getEmail());
  }
  
  /* abgeleiteter Wert; der Setter ignoriert die Eingabe */
  public boolean getIsProduction()
  {
    return isProduction();
  }
  public void setIsProduction(boolean aValue)
  {
  }
}
