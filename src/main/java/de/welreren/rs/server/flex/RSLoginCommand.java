/*
 * Connects the Flex messaging login hooks to Spring Security. doAuthentication passes the user
 * name and extracted password to the injected AuthenticationManager and stores the result in the
 * thread's SecurityContext. For an RSAuthenticationToken it also keeps the token on the Flex
 * client as "rs-token". doAuthorization matches the returned Authentication's authorities against
 * the requested roles. logout uses the stored token to call AuthenticationService.unauthenticate,
 * then clears the attribute and the context. Both setters must be called before use.
 */
package de.welreren.rs.server.flex;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.service.RSAbstractService;

import flex.messaging.FlexContext;
import flex.messaging.security.LoginCommand;

import java.security.Principal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * Spring security based LoginCommand for Flex.
 * 
 * NOTE: This class needs the spring context for the configuration.
 */
public class RSLoginCommand extends RSAbstractService implements LoginCommand, InitializingBean {

	/**
	 * Does the actual credential check in doAuthentication.
	 */
	private AuthenticationManager authenticationManager;
	/**
	 * Used only by logout, to invalidate the token that doAuthentication stored on the Flex
	 * client.
	 */
	private AuthenticationService   authenticationService;

	/**
	 * @see flex.messaging.security.LoginCommand#doAuthentication(java.lang.String,
	 *      java.lang.Object)
	 */
	public Principal doAuthentication(String aUsername, Object aCredentials) {
		// convert to spring data structures
		Authentication authentication = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(aUsername, this
				.extractPassword(aCredentials)));
		// set security context
		SecurityContextHolder.getContext().setAuthentication(authentication);
		// check class
		if (authentication != null && authentication instanceof RSAuthenticationToken) {
			// The token string is kept per Flex client so that logout can invalidate it without
			// this Authentication object.
			RSAuthenticationToken token = (RSAuthenticationToken) authentication;
			// set client attribute ... for the unauthentication
			FlexContext.getFlexClient().setAttribute("rs-token", token.getToken());
		}
		// The Authentication itself serves as the Principal, and doAuthorization casts it back. A
		// failed login surfaces as the AuthenticationException thrown by authenticate, not as a
		// null return.
		return authentication;
	}

	/**
	 * @see flex.messaging.security.LoginCommand#doAuthorization(java.security.Principal,
	 *      java.util.List)
	 */
	public boolean doAuthorization(Principal aPrincipal, List roles) {
		// A Principal of any other type fails here with IllegalArgumentException rather than
		// returning false.
		Assert.isInstanceOf(Authentication.class, aPrincipal, "This LoginCommand expects a Principal of type "
				+ Authentication.class.getName());
		Authentication auth = (Authentication) aPrincipal;
		if (auth == null || auth.getPrincipal() == null || auth.getAuthorities() == null) {
			return false;
		}
		// Returns true as soon as one authority name is contained in roles. For example,
		// authorities [ROLE_USER, ROLE_RS_ADMIN] and roles [ROLE_RS_ADMIN] give true. An empty
		// authority list gives false.
		Iterator iterator = auth.getAuthorities().iterator();
		while (iterator.hasNext()) {
			GrantedAuthority grantedAuthority = (GrantedAuthority) iterator.next();
			if (roles.contains(grantedAuthority.getAuthority())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see flex.messaging.security.LoginCommand#logout(java.security.Principal)
	 */
	public boolean logout(Principal aPrincipal) {
		// The Principal argument is not used; the token comes only from the client attribute. A
		// client that never logged in skips the unauthenticate call.
		String token = (String) FlexContext.getFlexClient().getAttribute("rs-token");
		try {
			if (token != null) {
				this.authenticationService.unauthenticate(token);
			}
		} catch (Exception ex) {
			// The failure is logged and swallowed so the local cleanup below still runs and logout
			// returns true.
			log.warn("cannot unauthenticate token -> already destroyed");
		}
		FlexContext.getFlexClient().removeAttribute("rs-token");
		SecurityContextHolder.clearContext();
		return true;
	}

	/**
	 * @see flex.messaging.security.LoginCommand#start(javax.servlet.ServletConfig)
	 */
	public void start(ServletConfig aConfig) {
	}

	/**
	 * @see flex.messaging.security.LoginCommand#stop()
	 */
	@Override
	public void stop() {
		// Clears only the context bound to the calling thread.
		SecurityContextHolder.clearContext();
	}

	/**
	 * Extract the password from the given object
	 * 
	 * @param aCredentials
	 *        The credential object. Is of type String or Map
	 * @return The credential.
	 */
	protected String extractPassword(Object aCredentials) {
		// Returns null for null input, for any type other than String or Map, and for a Map
		// without a "password" entry. A non-String value under that key throws ClassCastException.
		String password = null;
		if (aCredentials instanceof String) {
			password = (String) aCredentials;
		} else if (aCredentials instanceof Map) {
			password = (String) ((Map) aCredentials).get("password");
		}
		return password;
	}

	/**
	 * <code>{@link org.springframework.beans.factory.InitializingBean#afterPropertiesSet()}</code>
	 * 
	 * @throws Exception
	 *         If something fails...
	 */
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * @param aAuthenticationManager The authenticationManager to set.
	 */
	public void setAuthenticationManager(AuthenticationManager aAuthenticationManager) {
		this.authenticationManager = aAuthenticationManager;
	}

	/**
	 * @param aAuthenticationService the authenticationService to set
	 */
	public void setAuthenticationService(AuthenticationService aAuthenticationService) {
		this.authenticationService = aAuthenticationService;
	}
}
