/*
 * Lock-service error built on RSException. Both constructors preset the code "rs.lock", and add
 * and code return this subtype, so calls can be chained without a cast.
 */
package de.welreren.common.lock.api;

import de.welreren.rs.core.api.RSException;

public class RSLockServiceException extends RSException
{
  private static final long serialVersionUID = 1L;

  public RSLockServiceException( String aMessage )
  {
    super( aMessage );
    setCode( "rs.lock" );
  }

  public RSLockServiceException( String aMessage, Throwable aThrowable )
  {
    super( aMessage, aThrowable );
    setCode( "rs.lock" );
  }

  @Override
  public RSLockServiceException add( String aKey, String aValue )
  {
    // A null value is stored as the text "undefined", so every added key keeps a readable value.
    getProperties().setProperty( aKey, aValue == null ? "undefined" : aValue );
    return this;
  }

  @Override
  public RSLockServiceException code( String aCode )
  {
    setCode( aCode );
    return this;
  }
}
