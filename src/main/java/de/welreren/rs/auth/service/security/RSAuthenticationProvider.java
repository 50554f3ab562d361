/*
 * Spring Security provider that checks a username and password against a UserDetailsService. On
 * success it returns a fresh session token from the token service in place of the usual
 * authentication result. A request that already carries an RSAuthenticationToken skips the
 * password check. It is accepted only if it is still marked authenticated and is present in the
 * token store. The password is compared inside retrieveUser, so additionalAuthenticationChecks
 * stays empty. The base class then calls createSuccessAuthentication, which is where the token is
 * issued.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;

import org.springframework.dao.DataAccessException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.authentication.dao.SaltSource;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.security.authentication.encoding.PlaintextPasswordEncoder;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.Assert;

/**
 * validate rest user credentials. if user is not authenticated but have a valid
 * credentials the authentication-token is created
 */
public class RSAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    private RSAuthenticationTokenService rsAuthenticationTokenService;
    /**
     * Compares plaintext until setPasswordEncoder installs another encoder, for example
     * RSPasswordEncoder.
     */
    private PasswordEncoder passwordEncoder = new PlaintextPasswordEncoder();
    private SaltSource saltSource;
    private UserDetailsService userDetailsService;
    /**
     * When true, bad-credential exceptions carry the loaded user as extra information. When false,
     * they carry null.
     */
    private boolean includeDetailsObject = true;
    
    protected Authentication createSuccessAuthentication (final Object aPrincipal, final Authentication aAuthentication, final UserDetails aUserDetails) {
        try {
            // The base class's authenticate hands this token back to the caller. Any failure while
            // creating it, including an AuthenticationServiceException for a duplicate id, reaches
            // the caller as BadCredentialsException.
            return rsAuthenticationTokenService.create(aUserDetails);

        } catch (final Throwable t) {
            throw new BadCredentialsException(t.getMessage(), t);
        }
    }
    
    public Authentication authenticate (final Authentication aAuthentication) throws AuthenticationException {
        try {
            if (aAuthentication instanceof RSAuthenticationToken) {
                // Both conditions must hold. A token removed by logout, by destroyUserTokens or by
                // the expiry sweep is no longer in the store and fails with
                // CredentialsExpiredException.
                if (aAuthentication.isAuthenticated() && rsAuthenticationTokenService.isValid(aAuthentication)) {
                    return aAuthentication;
                } else {
                    throw new CredentialsExpiredException(aAuthentication.toString());
                }
            } else {
                return super.authenticate(aAuthentication);
            }
            
        } catch (final AuthenticationException e) {
            throw e;
        } catch (final Throwable t) {
            // Non-authentication failures, for example a runtime error in the token service,
            // become BadCredentialsException. It carries only the authentication's string form,
            // and the cause is dropped.
            throw new BadCredentialsException(aAuthentication.toString());
        }
    }

    public boolean supports (final Class<?> aAuthenticationClass) {
        // Accepting every class lets the manager route both RSAuthenticationToken and
        // username/password requests to this provider.
        return true;
    }

    /**
     * Left empty because retrieveUser has already compared the password.
     */
    protected void additionalAuthenticationChecks (final UserDetails aUserDetails, final UsernamePasswordAuthenticationToken aAuthentication) throws AuthenticationException {}

    protected void doAfterPropertiesSet () throws Exception {
        // Called from the base class's afterPropertiesSet, so startup fails when no
        // UserDetailsService has been injected.
        Assert.notNull(userDetailsService, "A UserDetailsService must be set");
    }
    
    protected final UserDetails retrieveUser (final String aUsername, final UsernamePasswordAuthenticationToken aAuthentication) throws AuthenticationException {

        UserDetails loadedUser;
        try {
            // Repository errors are turned into AuthenticationServiceException. An unknown
            // username is left to the UserDetailsService, which by Spring's contract throws
            // UsernameNotFoundException.
            loadedUser = getUserDetailsService().loadUserByUsername(aUsername);
        } catch (final DataAccessException repositoryProblem) {
            throw new AuthenticationServiceException(repositoryProblem.getMessage(), repositoryProblem);
        }

        if (loadedUser == null) {
            throw new AuthenticationServiceException("UserDetailsService returned null, "
                    + "which is an interface contract violation");
        }
        // Stays null when no SaltSource is configured, and the encoder then receives null.
        Object salt = null;

        if (saltSource != null) {
            salt = saltSource.getSalt(loadedUser);
        }

        // A request without a password fails before the encoder is called, with the same message
        // as a wrong password.
        if (aAuthentication.getCredentials() == null) {

            throw new BadCredentialsException(messages.getMessage(
                    "AbstractUserDetailsAuthenticationProvider.badCredentials",
                    "Bad credentials"), includeDetailsObject ? loadedUser : null);
        }

        final String presentedPassword = aAuthentication.getCredentials().toString();

        // The stored password goes first and the presented raw password second, following
        // PasswordEncoder's argument order.
        if (!passwordEncoder.isPasswordValid(loadedUser.getPassword(), presentedPassword, salt)) {

            throw new BadCredentialsException(messages.getMessage(
                    "AbstractUserDetailsAuthenticationProvider.badCredentials",
                    "Bad credentials"), includeDetailsObject ? loadedUser : null);
        }

        return loadedUser;
    }

    public void setPasswordEncoder (final PasswordEncoder aPasswordEncoder) {
        passwordEncoder = aPasswordEncoder;
    }

    protected PasswordEncoder getPasswordEncoder () {
        return passwordEncoder;
    }

    public void setSaltSource (final SaltSource aSaltSource) {
        saltSource = aSaltSource;
    }

    protected SaltSource getSaltSource () {
        return saltSource;
    }

    public void setUserDetailsService (final UserDetailsService aUserDetailsService) {
        userDetailsService = aUserDetailsService;
    }

    protected UserDetailsService getUserDetailsService () {
        return userDetailsService;
    }

    protected boolean isIncludeDetailsObject () {
        return includeDetailsObject;
    }

    public void setIncludeDetailsObject (final boolean aIncludeDetailsObject) {
        this.includeDetailsObject = aIncludeDetailsObject;
    }

    public void setRsAuthenticationTokenService (final RSAuthenticationTokenService aRsAuthenticationTokenService) {
        rsAuthenticationTokenService = aRsAuthenticationTokenService;
    }

}
