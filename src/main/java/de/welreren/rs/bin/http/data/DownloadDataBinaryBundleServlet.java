/*
 * Serves the stored data file of one binary bundle as an HTTP download. doGet sets no-cache
 * headers and checks the caller's roles. It then fetches the storageReaderFactory bean into a
 * field and hands the request parameters to processItem. processItem reads the single
 * "binarybundle" id, loads the bundle through the binaryBundleService bean, waits until storage
 * reports the data available, and copies the file to the response. Failures map to 401 for missing
 * roles, 400 for bad input or unloadable data, and 500 otherwise.
 */
package de.welreren.rs.bin.http.data;

import de.welreren.rs.bin.api.RSBinaryBundle;
import de.welreren.rs.bin.api.bin.BinaryBundleService;
import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.client.StorageReader;
import de.welreren.rs.storage.api.client.StorageReaderFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DownloadDataBinaryBundleServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Chunk size in bytes for copying the file to the response (64 KiB).
	 */
	protected static final int k64 = 65536;
	
	/**
	 * Name of the request parameter that carries the bundle id.
	 */
	public static final String BINARYBUNDLE_KEY = "binarybundle";
	
	/**
	 * getClass() makes subclasses log under their own class name.
	 */
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Assigned at the start of every doGet, before processItem reads it.
	 */
	protected StorageReaderFactory storageReaderFactory;
	
	/**
	 * Access is granted as soon as any authority equals one of the two roles. No authentication or
	 * no matching role throws BadCredentialsException, which doGet answers with 401.
	 */
	protected void checkSecurityContext() throws Exception {
		SecurityContext ctx = SecurityContextHolder.getContext();
		Authentication auth = ctx.getAuthentication();
		if (auth != null) {
			for (GrantedAuthority next: auth.getAuthorities()) {
				if (next.getAuthority().equals("ROLE_RS_PRODUCTION")
						|| next.getAuthority().equals("ROLE_RS_MANAGER_BINARY")) {
					return;
				}
			}
		}
		throw new BadCredentialsException("unauthorized access");
	}
	
	/**
	 * Subclasses may override this; doGet sets the result as the response content type before any
	 * output.
	 */
	protected String getContentType() {
		return "unknown";
	}

	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
		OutputStream out = null;
		InputStream in = null;
		try {
			// Servlet parameter maps hold String[] values. A missing or empty entry is a 400, and
			// repeated values such as ?binarybundle=a&binarybundle=b are also a 400.
			if (aParameterMap == null || aParameterMap.get(BINARYBUNDLE_KEY) == null || ((String[])aParameterMap.get(BINARYBUNDLE_KEY)).length == 0) {throw new BadRequestException("no binary-bundle id");}
			if (((String[])aParameterMap.get(BINARYBUNDLE_KEY)).length > 1) {throw new BadRequestException("multiple binary-bundle ids");}
			String bundleID = ((String[])aParameterMap.get(BINARYBUNDLE_KEY))[0];
			BinaryBundleService bundleService = (BinaryBundleService)aCtx.getBean("binaryBundleService");
			RSBinaryBundle loaded = bundleService.getByID(bundleID);
			// An unknown id and a bundle without a data locator are both reported as 400.
			if (loaded == null) {throw new BadRequestException("unknown bundle[" + bundleID + "]");}
			if (loaded.getDataLocator() == null) {throw new BadRequestException("no data for bundle[" + bundleID + "]");}
			StorageReader reader = null;
			File file = null;
			try {
				reader = storageReaderFactory.getReader(loaded.getDataLocator());
				// waited holds the time of the last log line, not the start. It is reset after
				// each message, so with 500 ms sleeps a line appears about every 20 seconds while
				// the data is still unavailable.
				long waited = System.currentTimeMillis();
				// poll until the storage has the data, logging every 20 seconds
				while (!reader.isDataAvailable()) {
					Thread.sleep(500);
					if ((System.currentTimeMillis() - waited) > 20000) {
						log.info("waiting for file with locator[" + loaded.getDataLocator() + "] ...");
						waited = System.currentTimeMillis();
					}
				}
				file = reader.load();
			} catch (Exception e) {
				throw new BadRequestException("data[" + loaded.getDataLocator() + "] could not be loaded for bundle[" + bundleID + "]", e);
			}
			aResponse.setHeader("Content-Disposition", "attachment; filename=" + reader.getFileName());
			in = new FileInputStream(file);
	        out = aResponse.getOutputStream();
	        int len;
	        byte[] buf = new byte[k64];
	        // read returns -1 at end of file, which ends the loop. A 150000-byte file typically
	        // goes out as 65536, 65536 and 18928 bytes.
	        while ((len = in.read(buf, 0, k64)) > 0) {
	        	out.write(buf, 0, len);
	        }
		} finally {
			// Close errors are swallowed so they cannot replace an exception already leaving the
			// try block.
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
        }
	}
	
	/**
	 * Only the first value is used. A null map, an absent key, an empty array, or a null or empty
	 * first value all throw BadRequestException with the caller's message.
	 */
	protected String getParameter(Map aParameterMap, String aKey, String aErrorMessage) throws Exception {
		if (aParameterMap == null) {throw new BadRequestException(aErrorMessage);}
		String[] values = ((String[])aParameterMap.get(aKey));
		if (values == null || values.length == 0) {throw new BadRequestException(aErrorMessage);}
		String result = values[0];
		if (result == null || result.length() == 0) {throw new BadRequestException(aErrorMessage);}
		return result;
	}
	
	/**
	 * Same checks as getParameter, but each failing case returns null instead of throwing.
	 */
	protected String getOptionalParameter(Map aParameterMap, String aKey) {
		if (aParameterMap == null) {return null;}
		String[] values = ((String[])aParameterMap.get(aKey));
		if (values == null || values.length == 0) {return null;}
		String result = values[0];
		if (result == null || result.length() == 0) {return null;}
		return result;
	}
	
	@Override
	public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws ServletException, IOException {
		// Headers are set before the try, so error responses carry them too.
		aResponse.setHeader("Cache-Control", "no-store");
		aResponse.setHeader("Pragma", "no-cache");
		aResponse.setDateHeader("Expires", 0);
		aResponse.setContentType(getContentType());
		try {
			checkSecurityContext();
			WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
			storageReaderFactory = (StorageReaderFactory)ctx.getBean("storageReaderFactory");
		    processItem(aResponse, aRequest.getParameterMap(), ctx);
		} catch (BadCredentialsException e) {
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			log.error(e.getMessage(), e);
		} catch (BadRequestException e) {
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			log.error(e.getMessage(), e);
		}
	}
}
