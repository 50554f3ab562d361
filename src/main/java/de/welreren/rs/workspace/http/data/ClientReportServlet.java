/*
 * Accepts error and time reports that a client POSTs and writes them to the server log. doPost
 * first sets no-cache headers (skipped when the User-Agent contains MSIE) and the content type. It
 * then requires an authenticated user holding ROLE_RS_USER, calls the initServices hook, and logs
 * each non-empty "error" or "time" parameter. Credential failures become 401, BadRequestException
 * becomes 400, and any other exception becomes 500, each also logged with its stack trace.
 * Subclasses can replace the content type, role check, headers and service setup by overriding the
 * protected methods.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Servlet logging error and time reports posted by the client
 */
public class ClientReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String ERROR_KEY				= "error";
	private static final String TIME_KEY				= "time";
	
	/**
	 * Named after the runtime class, so subclasses log under their own class name.
	 */
	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * content type set on every response, overwrite to change it
	 */	
	protected String getContentType() {
		// setResponseHeader applies this value before the security check runs, so error responses
		// carry it too.
		return "unknown";
	}
	
	/**
	 * return optional parameter
	 */
	protected String getOptionalParameter(Map aParameterMap, String aKey) {
		if(aParameterMap == null)
			return null;
			
		String[] values = (String[]) aParameterMap.get(aKey);
		
		if(values == null || values.length == 0)
			return null;
		
		String result = values[0];
		
		if(result == null || result.length() == 0)
			return null;
			
		return result;
	}
	

	/**
	 * Reads the authentication bound to the current thread by Spring Security. It passes as soon
	 * as any authority equals ROLE_RS_USER exactly, case included; no authentication or no such
	 * role throws BadCredentialsException, which doPost maps to 401.
	 */
	protected void checkSecurityContext() throws Exception {
		SecurityContext ctx = SecurityContextHolder.getContext(); 
		Authentication auth = ctx.getAuthentication();
		
		if(auth == null)
			throw new BadCredentialsException("unauthorized access");
			
		Iterator it = auth.getAuthorities().iterator();
			
		while(it.hasNext()) {
			GrantedAuthority authority = (GrantedAuthority) it.next();
			
			if(authority.getAuthority().equals("ROLE_RS_USER") == true)
				return;
		}
		
		throw new BadCredentialsException("unauthorized access");		
	}
	
	protected boolean isIE(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		String userAgent = aRequest.getHeader("User-Agent");
		// The match ignores case, and a request without a User-Agent header counts as not IE.
		if(userAgent != null && userAgent.toUpperCase().indexOf("MSIE") != -1)
			return true;
		else
			return false;
	}
	
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		if(isIE(aRequest, aResponse) == false) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			// A date value of 0 is the epoch, so the response is marked as already expired.
			aResponse.setDateHeader("Expires", 0);
		}
		
		aResponse.setContentType(getContentType());
	}

	/**
	 * called after the security check, overwrite to set up services
	 */
	protected void initServices() {
		
	}
	
	/**
	 * The two parameters are handled independently: one request may log both reports, and a
	 * request with neither logs nothing and sends an empty response.
	 */
	private void processPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		Map parameterMap = aRequest.getParameterMap();
		
		String errorReport = getOptionalParameter(parameterMap, ERROR_KEY);
		String timeReport = getOptionalParameter(parameterMap, TIME_KEY);
		
		if(errorReport != null)
			try {
				log.warn("client error report : " + errorReport);
			} catch(Exception e) {
				throw new BadRequestException("illegal error report format[" + errorReport + "]");
			}

		if(timeReport != null)
			try {
				log.info("client time report : " + timeReport);
			} catch(Exception e) {
				throw new BadRequestException("illegal time report format[" + timeReport + "]");
			}			
	}
	
	public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// Headers are set before the security check so that every response, including error
		// responses, carries them.
		setResponseHeader(aRequest, aResponse);
		
		try {
			// The security check must come first, so initServices and processing run only for
			// authorized users.
			checkSecurityContext();
			initServices();
			processPost(aRequest, aResponse);
		} catch(BadCredentialsException e) {
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			log.error(e.getMessage(), e);
		}
		catch(BadRequestException e) {
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			log.error(e.getMessage(), e);
		} catch(Exception e) {
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			log.error(e.getMessage(), e);
		}
	}
}
