package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Implementation of a {@link org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor}.
 * <p>
 * This class will read a acl-token from the current context and pass this as http-property <code>rs-token</code>
 * to the host.
 */
public class RSSecureSimpleRequestExecutor extends SimpleHttpInvokerRequestExecutor {
	/**
	 * property-key for passing token via http-request-property
	 */
	public static final String PROPERTY = "rs-token";
	
	/*
	 * @see org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor#prepareConnection(java.net.HttpURLConnection, int)
	 */
	@Override
	protected void prepareConnection(HttpURLConnection aConnnection, int aContentLength) throws IOException, AuthenticationCredentialsNotFoundException {
		// The superclass sets the standard invoker headers first; the token header is added on
		// top.
		super.prepareConnection(aConnnection, aContentLength);
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Only an RSAuthenticationToken is forwarded. With any other authentication, or none, no
		// rs-token header is sent, and RSSecureRequestFilter on the receiving side then falls back
		// to the session and the request parameter.
		if( authentication instanceof RSAuthenticationToken) {
			aConnnection.setRequestProperty(PROPERTY,((RSAuthenticationToken) authentication).getCredentials().toString());
		}
	}
}
