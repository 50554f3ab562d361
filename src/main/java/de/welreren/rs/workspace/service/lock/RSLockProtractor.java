/*
 * Keeps the locks tied to an authentication token in step with that token's lifecycle.
 * onAuthTokenEvent sends update events to a handler that protracts every lock in the token's
 * group, and delete events to one that releases them. getGroupName turns the token string into the
 * group name through LockGroupUtil. Both handlers then walk lockService.getByGroup for that name.
 * Each per-lock call has its own try block, while the outer catch covers only the group lookup.
 */
package de.welreren.rs.workspace.service.lock;

import de.welreren.common.lock.api.LockService;
import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenEvent;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.LockGroupUtil;

public class RSLockProtractor extends RSAbstractService
{
  private LockService lockService;

  /*-----[ private methods ]---------------------------------------------------------------*/

  private String getGroupName( RSAuthenticationToken aToken )
  {
    return LockGroupUtil.createAuthenticationGroup( aToken.getToken() );
  }

  /**
   * If one protract call fails, the remaining locks of the group are still protracted.
   */
  private void onTokenUpdated( RSAuthenticationToken aToken )
  {
    try
    {
      for( RSLockToken next : this.lockService.getByGroup( getGroupName( aToken ) ) )
      {
        try
        {
          // Every lock gets the same fixed value 1200000, whatever the event or the lock.
          this.lockService.protract( next.getID(), 1200000L );
        }
        catch( Exception e )
        {
          this.log.error( "cannot protract lock[" + next.getID() + "] for auth-token[" + aToken.getToken() + "]", e );
        }
      }
      
      // The inner catches do not rethrow, so this line is logged even when some protract calls
      // failed.
      this.log.info( "protracted locks for auth-token[" + aToken.getToken() + "]" );
    }
    catch( Exception e )
    {
      // This catch is reached only when building the group name or calling getByGroup fails. In
      // that case no lock of the group was touched.
      this.log.error( "cannot protract locks for auth-token[" + aToken.getToken() + "]" );
    }
  }

  /**
   * If one release fails, the remaining locks of the group are still released.
   */
  private void onTokenDeleted( RSAuthenticationToken aToken )
  {
    try
    {
      for( RSLockToken next : this.lockService.getByGroup( getGroupName( aToken ) ) )
      {
        try
        {
          // Each lock is released with the flag true, the same call RSLockCollector makes for
          // locks of unknown tokens.
          this.lockService.release( next.getID(), true );
        }
        catch( Exception e )
        {
          this.log.error( "cannot release lock[" + next.getID() + "] for auth-token[" + aToken.getToken() + "]", e );
        }
      }
      
      this.log.info( "released locks for auth-token[" + aToken.getToken() + "]" );
    }
    catch( Exception e )
    {
      this.log.error( "cannot release locks for auth-token[" + aToken.getToken() + "]" );
    }
  }

  /*-----[ public methods ]----------------------------------------------------------------*/

  public void onAuthTokenEvent( RSAuthenticationTokenEvent aEvent )
  {
    // Event code 32 goes to the protract path and 48 to the release path. Any other code is
    // ignored without logging.
    switch( aEvent.event )
    {
    case 32:
      onTokenUpdated( aEvent.token );
      break;
    case 48:
      onTokenDeleted( aEvent.token );
      break;
    }
  }

  public void setLockService( LockService aLockService )
  {
    this.lockService = aLockService;
  }
}
