package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Executes the following steps to ensure a RSSecure-context:
 * <ul>
 * <li>read token from http-header <code>rs-token</code>
 * <li>if not set, read token from session-property, then from request-parameter
 * <li>if token set, retrieve the authentication from the token-service
 * </ul>
 * If all steps is OK, then clear security-context and set the retrieved authtoken as
 * set-authentication.
 */
public class RSSecureRequestFilter implements Filter {

	private FilterConfig filterConfig;
	private RSAuthenticationTokenService tokenService;
	
	/*
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
		filterConfig = null;
		tokenService = null;
	}

	/*
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest aRequest, ServletResponse aResponse, FilterChain aChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)aRequest;
		RSAuthenticationToken authentication = null;
		// hard requirement:
		// get from token header initially 
		String token = httpRequest.getHeader(RSSecureSimpleRequestExecutor.PROPERTY);
		// set token from session/get if NOT set via header
		if( token == null ) {
			// get token from session, if set before 
			token = (String)httpRequest.getSession().getAttribute(RSSecureSimpleRequestExecutor.PROPERTY);
			// getSession() creates a session when none exists, so every request reaching this
			// point has one afterwards.
			if( token == null ) {
				// if not from session-property
				token = httpRequest.getParameter(RSSecureSimpleRequestExecutor.PROPERTY);
			}
		} else {
			// check for conflicts
			String sessionToken = (String)httpRequest.getSession().getAttribute(RSSecureSimpleRequestExecutor.PROPERTY);
			// A header token that differs from the session token is dropped rather than preferring
			// either one, so the request continues unauthenticated.
			if( sessionToken != null && !token.equals(sessionToken) ) {
				// conflict via session !!! -> set authentication to null
				token = null;
			}
			String getToken = httpRequest.getParameter(RSSecureSimpleRequestExecutor.PROPERTY);
			// Checked only while the header token has passed the session check; a differing
			// request parameter also drops it.
			if( token != null && getToken != null && !token.equals(getToken) ) {
				// conflict via get-parameter !!! -> set authentication to null
				token = null;
			}
		}
		if( token != null ) {
			try {
				// The token service is looked up lazily from the Spring web context on first use;
				// init and destroy reset it to null, so a re-initialised filter looks it up again.
				if( tokenService == null ) {
					WebApplicationContext ctx=WebApplicationContextUtils.getRequiredWebApplicationContext(filterConfig.getServletContext());
					tokenService = (RSAuthenticationTokenService)ctx.getBean("rsAuthenticationTokenService");
				}
				authentication = tokenService.getByToken(token);
			} catch(Throwable t) {
				// Cleared before throwing, so authentication set earlier on this thread does not
				// outlive a failed lookup.
				SecurityContextHolder.clearContext();
				throw new ServletException("can not find authentication-token",t);
			}
		}
		// ensure that in each case we clear the securitycontext-holder
		if( authentication != null ) {
			// generate a NEW securitycontext
			SecurityContext ctx = SecurityContextHolder.createEmptyContext();
			ctx.setAuthentication(authentication);
			// set as http-context-holder
			SecurityContextHolder.setContext(ctx);
		} else {
			// Cleared whenever no authentication was found, so a pooled thread never keeps the
			// authentication of an earlier request.
			SecurityContextHolder.clearContext();
		}
		// The chain always continues, with or without authentication.
		try {
			aChain.doFilter(aRequest, aResponse);
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	/*
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig aConfig) throws ServletException {
		filterConfig = aConfig;
		tokenService = null;
	}
}
