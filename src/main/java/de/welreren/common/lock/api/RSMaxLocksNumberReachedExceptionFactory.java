/*
 * Creates max-locks exceptions. When hideOwners is set, the overloads that take owners replace
 * them with "?". The overload without owners always yields "?".
 */
package de.welreren.common.lock.api;

public class RSMaxLocksNumberReachedExceptionFactory
{
  /**
   * False by default, so owners are shown until setHideOwners(true) is called.
   */
  private boolean hideOwners;

  public RSMaxLocksNumberReachedException createException( RSMaxLocksNumberReachedException aException, String aLocksOwners )
  {
    return new RSMaxLocksNumberReachedException( aException, hideOwners ? RSMaxLocksNumberReachedException.UNKNOWN_OWNERS : aLocksOwners );
  }

  public RSMaxLocksNumberReachedException createException( String aResourceID, int aMaxLocksNumber )
  {
    return new RSMaxLocksNumberReachedException( aResourceID, aMaxLocksNumber );
  }

  public RSMaxLocksNumberReachedException createException( String aResourceID, int aMaxLocksNumber, String aLocksOwners )
  {
    return new RSMaxLocksNumberReachedException( aResourceID, aMaxLocksNumber, hideOwners ? RSMaxLocksNumberReachedException.UNKNOWN_OWNERS : aLocksOwners );
  }

  public boolean isHideOwners()
  {
    return hideOwners;
  }

  public void setHideOwners( boolean aHideOwners )
  {
    hideOwners = aHideOwners;
  }
}
