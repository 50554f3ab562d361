package de.welreren.common.lock.api;

import java.util.List;

/**
 * defines the Lock-Manager-Service
 */
public interface LockService
{
  /**
   * trys to acquire a lock for a specific resource with a specific max-lock-number
   * <p>
   * {@code protract} need to be called to prevent the lock from expiration.
   *
   * @param aResource     the resource to lock
   * @param aGroup        optional group identifier
   * @param aExpireTimeMS expiration time for the lock in ms -1..no-expiration
   * @param aMaxLocks     the max locks accepted in concurrent for this resource 0..unlimited
   *
   * @return RSLockToken or null if no lock can be granted
   */
  public RSLockToken acquire( final String aResource, final String aGroup, final long aExpireTimeMS, final int aMaxLocks )
    throws RSLockServiceException;

  /**
   * releases the lock-token by it's ID
   *
   * @param aID    the ID of the token
   * @param aForce true - force the release of the lock also if the holder is not the same
   */
  public void release( final String aID, final boolean aForce )
    throws RSLockServiceException;

  /**
   * releases all locks at once
   */
  public void releaseAll()
    throws RSLockServiceException;

  /**
   * releases all lock-tokens ready to expire
   *
   * @param aGroup the group-id - can be null
   */
  public void releaseExpired( final String aGroup )
    throws RSLockServiceException;

  /**
   * protract the lock by setting it's new expiration time to NOW + aTime
   *
   * @param aID   the ID of the lock-token
   * @param aTime the *new* expiration time - starting at NOW -1..never expires
   *
   * @return the RSLockToken if the time was successfully updated or null if not
   */
  public RSLockToken protract( final String aID, final long aTime )
    throws RSLockServiceException;

  /**
   * returns the lock-token by it's ID - the state of the lock maybe expired !
   */
  public RSLockToken getByID( final String aID )
    throws RSLockServiceException;

  /**
   * returns a list of lock-tokens assigned to a specific group
   */
  public List<RSLockToken> getByGroup( final String aGroup )
    throws RSLockServiceException;

  /**
   * returns a list of lock-tokens assigned to a specific resource
   */
  public List<RSLockToken> getByResource( final String aResource )
    throws RSLockServiceException;

  /**
   * returns a list of *all* currently available lock-tokens - the state (expired or not) must be checked independently later !
   */
  public List<RSLockToken> getAll()
    throws RSLockServiceException;
}
