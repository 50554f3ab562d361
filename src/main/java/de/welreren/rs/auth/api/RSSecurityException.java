/*
 * Base type for security-related RSExceptions, with a no-argument constructor and a message
 * constructor.
 */
package de.welreren.rs.auth.api;

import de.welreren.rs.core.api.RSException;

public class RSSecurityException extends RSException
{
  private static final long serialVersionUID = 1L;

  public RSSecurityException()
  {
  }
  public RSSecurityException(String aMessage)
  {
    super(aMessage);
  }
}
