/*
 * Lock error for a resource whose lock limit is reached. The resource, the limit and the owners
 * are kept as properties whose names match the placeholders in the message, under the code
 * "rs.lock.max-locks-reached". The owners default to "?".
 */
package de.welreren.common.lock.api;

public class RSMaxLocksNumberReachedException extends RSLockServiceException
{
  private static final long serialVersionUID = 1L;

  public static final String UNKNOWN_OWNERS = "?";

  public RSMaxLocksNumberReachedException( RSMaxLocksNumberReachedException aException, String aLocksOwners )
  {
    // Reads the resource and limit back through the getters, so only the owners change in the
    // copy.
    this( aException.getResource(), aException.getMaxLocks(), aLocksOwners );
  }

  public RSMaxLocksNumberReachedException( String aResourceID, int aMaxLocksNumber )
  {
    this( aResourceID, aMaxLocksNumber, UNKNOWN_OWNERS );
  }

  public RSMaxLocksNumberReachedException( String aResourceID, int aMaxLocksNumber, String aLocksOwners )
  {
    super( "reached the max locks number[{{maxlocks}}] for the resource[{{resource}}] - owners[{{owners}}]" );

    setCode( "rs.lock.max-locks-reached" );
    add( "resource", aResourceID );
    add( "maxlocks", String.valueOf( aMaxLocksNumber ) );
    add( "owners", aLocksOwners );
  }

  @Override
  public RSLockServiceException add( String aKey, String aValue )
  {
    getProperties().setProperty( aKey, aValue == null ? "undefined" : aValue );
    return this;
  }

  public String getResource()
  {
    return getProperties().getProperty( "resource" );
  }

  public int getMaxLocks()
  {
    // The constructor stores the limit as text, so it is parsed back here: a limit of 3 is stored
    // as "3" and returned as 3.
    return Integer.parseInt( getProperties().getProperty( "maxlocks" ) );
  }

  @Override
  public RSLockServiceException code( String aCode )
  {
    setCode( aCode );
    return this;
  }
}
