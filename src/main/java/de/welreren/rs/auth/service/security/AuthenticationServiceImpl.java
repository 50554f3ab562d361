/*
 * Exposes authentication operations by delegating to injected collaborators. Username and password
 * logins go to the Spring AuthenticationManager. Token lookup, renewal, logout and listing go to
 * the token service. getUserByToken combines the two stores: it resolves the token, then loads the
 * user by the token's principal, read as an email address. All three collaborators are set through
 * setters and must be in place before any call that uses them.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.List;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * shall handle authentication session-tokens
 */
public class AuthenticationServiceImpl extends RSAbstractService implements AuthenticationService {

    /**
     * authenticate casts whatever this manager returns, so the manager must be configured with a
     * provider whose successful result is an RSAuthenticationToken.
     */
    private AuthenticationManager authenticationManager;
    private RSAuthenticationTokenService rsAuthenticationTokenService;
    private UserService userService;

    /**
     * get user by token
     */
    public RSUser getUserByToken (final String aToken) throws AuthenticationException {
        try {
            final RSAuthenticationToken token = rsAuthenticationTokenService.getByToken(aToken);
            if (token == null) {
                throw new AuthenticationServiceException("unknown token: " + aToken);
            }

            // The principal is the username the token was created with, and here it is used as an
            // email address, so the lookup only succeeds where usernames are the users' emails.
            final RSUser user = userService.getByEmail(token.getPrincipal().toString());
            if (user == null) {
                throw new AuthenticationServiceException("unknown user for token: " + aToken);
            }

            return user;

        } catch (final AuthenticationException e) {
            // Authentication failures, including the two thrown above, pass through unchanged. Any
            // other failure, such as a null principal, is wrapped below with only its message
            // kept.
            throw e;
        } catch (final Throwable t) {
            throw new AuthenticationServiceException("can't get user by authentication-token: " + t.getMessage());
        }
    }

    /**
     * standard authentication by given username/password-token 
     * throws AuthenticationException for not validated or expired credentials
     * or BadCredentialsException
     */
    public RSAuthenticationToken authenticate (final UsernamePasswordAuthenticationToken aToken) throws AuthenticationException {
        // If the manager returns some other Authentication type, this cast throws
        // ClassCastException instead of an AuthenticationException.
        return (RSAuthenticationToken) authenticationManager.authenticate(aToken);
    }

    /**
     * authenticate on authentication-token and update session-token
     */
    public RSAuthenticationToken authenticateByToken (final String aToken) throws AuthenticationException {
        // Renews the expiry exactly as protract does but also returns the refreshed token. With
        // RSAuthenticationTokenServiceImpl an unknown token ends in
        // AuthenticationServiceException.
        return rsAuthenticationTokenService.protract(aToken);
    }

    /**
     * renew authentication-token
     */
    public void protract (final String aToken) throws AuthenticationException {
        rsAuthenticationTokenService.protract(aToken);
    }

    /**
     * delete authentication-token
     */
    public void unauthenticate (final String aToken) throws AuthenticationException {
        rsAuthenticationTokenService.destroy(aToken);
    }

    /**
     * get all active tokens
     */
    public List<RSAuthenticationToken> getAll () throws AuthenticationException {
        // With RSAuthenticationTokenServiceImpl this is a sorted copy, so the caller may iterate
        // it while tokens are being destroyed.
        return rsAuthenticationTokenService.getAll();
    }

    public void setAuthenticationManager (final AuthenticationManager aAuthenticationManager) {
        authenticationManager = aAuthenticationManager;
    }

    public void setRsAuthenticationTokenService (final RSAuthenticationTokenService aRsAuthenticationTokenService) {
        rsAuthenticationTokenService = aRsAuthenticationTokenService;
    }

    public void setUserService (final UserService aUserService) {
        userService = aUserService;
    }
    
}
