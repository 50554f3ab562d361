/*
 * Contract that trades a username and password token for a SessionTokenAuthentication and later
 * ends that authentication; either step may throw Spring Security's AuthenticationException.
 */
package com.welreren.oms.invoker.auth;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

public interface AuthenticationService
{
    SessionTokenAuthentication authenticate(final UsernamePasswordAuthenticationToken aToken) throws AuthenticationException;
    void unauthenticate(final SessionTokenAuthentication aAuthentication) throws AuthenticationException;
}
