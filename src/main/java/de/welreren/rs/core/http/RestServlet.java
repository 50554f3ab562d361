/*
 * Servlet base that answers POST requests with an XML document. doPost sets no-cache headers and
 * the XML content type, writes the XML prolog and an opening rs element, and passes the writer to
 * servePostRequest for the body. It then writes the closing element. Subclasses override
 * servePostRequest, which does nothing here, and may call checkSecurityContext to require the
 * ROLE_RS_USER authority. Any exception is logged and rethrown unchecked, and the writer is closed
 * in every case.
 */
package de.welreren.rs.core.http;

import java.io.PrintWriter;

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
 * Servlet, welches die POST-Anfragen behandelt und die Antwort als XML schreibt
 */
public class RestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * XML-header-text
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	
	/**
	 * http content-type
	 */
	public static final String CONTENT_TYPE = "text/xml; charset=utf-8";
	
	/**
	 * start-tag
	 */
	public static final String RS_TAG_OPEN = "<rs version=\"1.0\">";
	
	/**
	 * end-tag
	 */
	public static final String RS_TAG_CLOSE = "</rs>";
	
	/**
	 * post
	 */
	public final void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException {
		aResponse.setHeader("Cache-Control","no-store");
		aResponse.setHeader("Pragma","no-cache");
		aResponse.setDateHeader("Expires",0);
		// The content type with its utf-8 charset must be set before getWriter is called, so that
		// the writer uses that encoding.
		aResponse.setContentType(CONTENT_TYPE);
		
		PrintWriter out = null;
		try {
			out = aResponse.getWriter();
			out.write(XML_HEADER);
			out.write("\n");
			out.write(RS_TAG_OPEN);
			servePostRequest(out,aRequest,aResponse);
			out.write(RS_TAG_CLOSE);
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(),e);
		} finally {
			if (out != null) {
				try { out.close(); } catch (Throwable t) {}
			}
		}
	}
	
	/**
	 * check user, exception if user unauthorized or not defined
	 */
	protected void checkSecurityContext() throws Exception {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx.getAuthentication();
		if (auth != null) {
			for (GrantedAuthority ga: auth.getAuthorities()) {
				if (ga.getAuthority().equals("ROLE_RS_USER")) {
					return;
				}
			}
		}
		// Reached when there is no authentication, or when none of its authorities is
		// ROLE_RS_USER; the Spring Security exception propagates to the caller.
		throw new BadCredentialsException("unauthorized access");
	}
	
	/**
	 * protected method, body of post-method
	 */
	protected void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
	}
}
