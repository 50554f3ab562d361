/*
 * Resolves the current user ID, token and token-owner email from Spring Security's thread-bound
 * context and two injected services. getCurrentUser and getCurrentToken read only the
 * SecurityContextHolder context, while getEmailByToken asks the authentication service. Each
 * lookup falls back to a fixed "UNKNOWN" or "unknown" string instead of failing when no user is
 * found.
 */
package de.welreren.rs.auth.service.user;

import de.welreren.rs.auth.api.RSUser;
import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.user.UserService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.auth.UserLocator;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Basis-Implementation of a {@link UserLocator}.
 */
public class UserLocatorImpl implements UserLocator {
	private static final String UNKNOWN_USER = "UNKNOWN";
	private static final String UNKNOWN_TOKEN = "UNKNOWN";
	private UserService userService;
	private AuthenticationService authenticationService;
	
	public UserLocatorImpl() {
		super();
	}

	/*
	 * @see de.welreren.rs.core.api.auth.UserLocator#getCurrentUser()
	 */
	@Override
	public String getCurrentUser() throws RSException {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx.getAuthentication();
		if( auth != null && auth.getPrincipal() != null ) {
			// The system token is answered from its own principal without a user lookup.
			if( RSAuthenticationToken.getSystemAuthenticationToken().equals(auth)) {
				return RSAuthenticationToken.getSystemAuthenticationToken().getPrincipal().toString(); 
			} else {
				// Other principals are treated as emails and mapped to user IDs; an email with no
				// user gives UNKNOWN_USER.
				String email = String.valueOf(auth.getPrincipal());
				RSUser user = userService.getByEmail(email);
				return user != null ? user.getID() : UNKNOWN_USER; 
			}
		}
		return UNKNOWN_USER;
	}

	/*
	 * @see de.welreren.rs.core.api.auth.UserLocator#getCurrentToken()
	 */
	@Override
	public String getCurrentToken() throws RSException {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx.getAuthentication();
		if( auth != null && auth.getPrincipal() != null ) {
			// The credentials hold the token string.
			return auth.getCredentials().toString(); 
		}
		return UNKNOWN_TOKEN;
	}

	/*
	 * @see de.welreren.rs.core.api.auth.UserLocator#getEmailByToken(java.lang.String)
	 */
	@Override
	public String getEmailByToken(String aToken) throws RSException {
		RSUser user = null;
		try {
			user = authenticationService.getUserByToken(aToken);
		} catch(Exception ignore) {}
		return user == null ? "unknown" : user.getEmail();
	}

	public void setUserService(UserService aUserService) {
		userService = aUserService;
	}

	public void setAuthenticationService(AuthenticationService aAuthenticationService) {
		authenticationService = aAuthenticationService;
	}
}
