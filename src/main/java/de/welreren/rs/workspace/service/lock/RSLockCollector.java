/*
 * Releases locks whose owning authentication token is no longer known, running as a two-step
 * process. scheduleUserLocksCollector only raises a flag. A later collectUserLocks call clears the
 * flag, walks every lock from the lock service and checks each one. A check applies only to locks
 * that LockTokenUtil marks as authentication-group locks. A lock is released when the token
 * service cannot find the token id stored in it.
 */
package de.welreren.rs.workspace.service.lock;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.workspace.util.LockTokenUtil;

public class RSLockCollector extends RSAbstractService
{
  private LockService                  lockService;
  private RSAuthenticationTokenService authenticationTokenService;

  /**
   * Only scheduleUserLocksCollector sets this and only collectUserLocks clears it. Several
   * schedule calls between two collect calls therefore lead to a single scan.
   */
  private boolean userLocksCollectorScheduled = false;

  private void checkUserLock( RSLockToken aToken )
  {
    try
    {
      if( LockTokenUtil.isAuthenticationGroupToken( aToken ) )
      {
        String id = LockTokenUtil.getAuthentication( aToken );
        
        // A null lookup means the token service no longer knows the id stored in the lock. The
        // lock is then released with the flag true.
        if( this.authenticationTokenService.getByToken( id ) == null )
        {
          log.info( "detected lock[" + aToken.getID() + "] created by unknown auth-token[" + id + "] -> trying to release it" );
          lockService.release( aToken.getID(), true );
        }
      }
    }
    catch( Exception e )
    {
      // The failure is logged and swallowed here, so the loop in collectUserLocks goes on with the
      // next lock.
      log.error( "can't check lock", e );
    }
  }

  public void collectUserLocks()
  {
    if( this.userLocksCollectorScheduled )
    {
      try
      {
        // The flag is cleared before the scan starts. A failing getAll still leaves it cleared,
        // and the next scan waits for another scheduleUserLocksCollector call.
        this.userLocksCollectorScheduled = false;
        for( RSLockToken next : this.lockService.getAll() )
          checkUserLock( next );
      }
      catch( Exception e )
      {
        log.error( "can't collect user-locks", e );
      }
    }
  }

  public void scheduleUserLocksCollector()
  {
    this.userLocksCollectorScheduled = true;
  }

  public void setLockService( LockService aLockService )
  {
    this.lockService = aLockService;
  }

  public void setAuthenticationTokenService( RSAuthenticationTokenService aAuthenticationTokenService )
  {
    this.authenticationTokenService = aAuthenticationTokenService;
  }
}
