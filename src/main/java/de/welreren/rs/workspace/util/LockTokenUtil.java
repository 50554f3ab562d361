/*
 * Reads authentication info out of a lock token's group, with the group test and the extraction
 * both handled by LockGroupUtil; getAuthentication calls isAuthenticationGroupToken first.
 */
package de.welreren.rs.workspace.util;

import de.welreren.common.lock.api.RSLockToken;
import de.welreren.rs.core.util.LockGroupUtil;

public class LockTokenUtil
{
    public static boolean isAuthenticationGroupToken( final RSLockToken aToken )
    {
        if ( aToken != null && LockGroupUtil.isAuthenticationGroup( aToken.getGroup() ) )
        {
            return true;
        }

        return false;
    }

    public static String getAuthentication( final RSLockToken aToken )
    {
        if ( !isAuthenticationGroupToken( aToken ) )
        {
            // A null token also ends up here, as a RuntimeException rather than a
            // NullPointerException.
            throw new RuntimeException( "can't find authentication info in this lock-token" );
        }

        return LockGroupUtil.readAuthenticationFromGroup( aToken.getGroup() );
    }
}
