/*
 * Streams the server's log directory as a zip archive to callers holding the ROLE_RS_ADMIN
 * authority. doGet first sets no-cache headers and the zip content type. checkSecurityContext then
 * reads the current thread's Spring SecurityContext, and only if it passes does processRequest zip
 * the logs folder under catalina.home into the response. Failures map to 401 for missing rights,
 * 400 for a missing folder and 500 otherwise.
 */
package de.welreren.rs.server.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.core.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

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
 * A simple servlet to download all logs.
 */
public class DownloadLogFilesServlet extends HttpServlet {

	/**
	 * The generated serial version id.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A private log instance.
	 */
	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Logs are stored inside this folder.
	 * 
	 * @see <code>${catalina.home}/logs</code>
	 */
	private static final String LOGS_DIR = "logs";

	/**
	 * Passes only when a granted authority equals ROLE_RS_ADMIN exactly. No Authentication, or no
	 * matching authority, ends in BadCredentialsException, which doGet turns into 401.
	 */
	private void checkSecurityContext() throws Exception {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx.getAuthentication();
		// jetzt den context checken
		if (auth != null) {
			// only admins get access
			Iterator it = auth.getAuthorities().iterator();
			while (it.hasNext()) {
				GrantedAuthority next = (GrantedAuthority) it.next();
				if (next.getAuthority().equals("ROLE_RS_ADMIN")) {
					return;
				}
			}
		}
		throw new BadCredentialsException("unauthorized access");
	}

	protected void processRequest(HttpServletResponse aResponse) throws Exception {
		// If the catalina.home system property is unset, the inner File constructor throws
		// NullPointerException and the request ends with 500.
		File logDir = new File(new File(System.getProperty("catalina.home")), LOGS_DIR);
		if (!logDir.exists()) {
			throw new BadRequestException("log dir not found[" + logDir.getAbsolutePath() + "]");
		}
		// Output goes straight to the response stream; once data has been flushed, doGet's
		// sendError calls can no longer replace the status.
		ZipUtil.zip(logDir, aResponse.getOutputStream());
	}

	/**
	 * Sets the header of the response.
	 * 
	 * @param aRequest
	 *        The http request instance
	 * @param aResponse
	 *        The http response instance
	 */
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		aResponse.setHeader("Cache-Control", "no-store");
		aResponse.setHeader("Pragma", "no-cache");
		// A date of 0 is the epoch, already in the past, so caches treat the archive as expired.
		aResponse.setDateHeader("Expires", 0L);
		aResponse.setContentType("application/zip");
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// Response vorbereiten.
		this.setResponseHeader(aRequest, aResponse);
		try {
			// Must run before processRequest so that nothing from the log folder is written for
			// callers without the admin authority.
			this.checkSecurityContext();
			this.processRequest(aResponse);
		} catch (BadCredentialsException ex) {
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, ex.getMessage());
			this.log.error(ex.getMessage(), ex);
		} catch (BadRequestException ex) {
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			this.log.error(ex.getMessage(), ex);
		} catch (Exception ex) {
			// Any other failure, including errors from ZipUtil or the output stream, yields 500
			// with the exception message.
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			this.log.error(ex.getMessage(), ex);
		}
	}
}
