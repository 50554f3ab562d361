/*
 * Orders tokens by their token id in natural String order, for example "a1" before "b0". It gives
 * the token service a stable listing order through the shared COMPARATOR instance.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;

import java.util.Comparator;

/**
 * sorting authentication-tokens by token-id
 */
public class RSAuthenticationTokenComparator implements Comparator<RSAuthenticationToken> {

    public static final RSAuthenticationTokenComparator COMPARATOR = new RSAuthenticationTokenComparator();
    
    public int compare (final RSAuthenticationToken aLeft, final RSAuthenticationToken aRight) {
        return aLeft.getToken().compareTo(aRight.getToken());
    }

}
