/*
 * Security exception for refused access. Both constructors preset the code
 * rs.security.access-denied, and the overridden add and code return this same subtype so calls can
 * be chained.
 */
package de.welreren.rs.auth.api;

public class RSAccessDeniedException extends RSSecurityException
{
  private static final long serialVersionUID = 1L;

  public RSAccessDeniedException()
  {
    super("access denied");
    setCode("rs.security.access-denied");
  }
  public RSAccessDeniedException(String aMessage)
  {
    super(aMessage);
    setCode("rs.security.access-denied");
  }

  @Override
  public RSAccessDeniedException add(String aKey, String aValue)
  { 
    // A null value is stored as undefined.
    getProperties().setProperty(aKey, (aValue == null ? "undefined" : aValue));
    return this;
  }

  @Override
  public RSAccessDeniedException code(String aCode)
  {
    setCode(aCode);
    return this;
  }
}
