/*
 * Serves one library revision as a zip download. processItem takes the revision id from the
 * "libraryrevision" parameter and loads the revision and then its library through secured service
 * beans from the Spring context. It gets a file from an exporter made for that revision and
 * streams it, with attachment headers, in 64 KiB blocks. The finally block closes both streams and
 * releases the exporter whether the copy succeeds or fails.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.io.library.LibraryRevisionExporter;
import de.welreren.rs.workspace.service.io.library.LibraryRevisionExporterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class ExportLibraryRevisionServlet extends AbstractDownloadDataServlet {

	private static final long serialVersionUID = 1L;

	public static final String LIBRARYREVISION_KEY = "libraryrevision";
	private static final String LIBRARYREVISION_EXPORT_FILE_PREFIX = "library-revision-export";

	/**
	 * Forbids caching for every client that isIE does not accept, then sets the default content
	 * type; a successful export later replaces it with application/zip.
	 */
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		if (!isIE(aRequest, aResponse)) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			aResponse.setDateHeader("Expires", 0);
		}
		aResponse.setContentType(getContentType());
	}
	/**
	 * The download name is the prefix, the library name and the revision version joined by "-".
	 * For example, library "base" at version 3 gives "library-revision-export-base-3.zip". The
	 * name goes into Content-Disposition as a quoted string.
	 */
	private String getExportName(RSRevision<RSLibraryContent> aRevision, RSLibrary aLibrary) {
		StringBuilder theBld = new StringBuilder();
		theBld.append(LIBRARYREVISION_EXPORT_FILE_PREFIX).append("-");
		theBld.append(aLibrary.getName()).append("-");
		theBld.append(aRevision.getVersion());
		theBld.append(".zip");
		return(theBld.toString());
	}
	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx)
			throws Exception {
		String theLibraryRevisionID = getParameter(aParameterMap, LIBRARYREVISION_KEY, "no library-revision id");
		
		LibraryRevisionService theLibraryRevisionService = (LibraryRevisionService) aCtx.getBean("libraryRevisionServiceSecured");
		LibraryService theLibraryService = (LibraryService) aCtx.getBean("libraryServiceSecured");
		LibraryRevisionExporterFactory theLibraryRevisionExporterFactory = (LibraryRevisionExporterFactory) aCtx.getBean("libraryRevisionExporterFactory");
		
		// A missing revision or a missing library ends the request with a BadRequestException
		// naming the id that failed, before any exporter is created.
		RSRevision<RSLibraryContent> theLibraryRevision = theLibraryRevisionService.getByID(theLibraryRevisionID);
		if (theLibraryRevision == null)
			throw new BadRequestException(new StringBuilder().append("unknown library-revision[").append(theLibraryRevisionID).append("]").toString());
		RSLibrary theLibrary = theLibraryService.getByID(theLibraryRevision.getDescriptor());
		if (theLibrary == null)
			throw new BadRequestException(new StringBuilder().append("unknown library-descriptor[").append(theLibraryRevision.getDescriptor()).append("]").toString());
		
		// These start as null so the finally block cleans up only what was actually opened.
		OutputStream theOs = null;
		InputStream theIs = null;
		LibraryRevisionExporter theExporter = null;
		try {
			theExporter = theLibraryRevisionExporterFactory.getExporter(theLibraryRevision);
			File theFile = theExporter.doExport();
			// Backslashes are doubled before quotes are escaped; in the reverse order the
			// backslash put in front of each quote would itself be doubled. A name containing a"b
			// becomes a\"b inside the quotes.
			aResponse.setHeader("Content-Disposition",  new StringBuilder().append("attachment; filename=\"").append(getExportName(theLibraryRevision, theLibrary).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString());
			// The length is taken from the finished file, so this header can only be set after
			// doExport.
			aResponse.setHeader("Content-Length",  String.valueOf(theFile.length()));
			aResponse.setHeader("Content-Transfer-Encoding", "binary");
			aResponse.setContentType("application/zip");
		    theIs = new FileInputStream(theFile);
		    theOs = aResponse.getOutputStream();
		    byte[] theBuf = new byte[65536];
		    int theLen;
		    // read returns -1 at the end of the file, which ends the loop; each pass writes only
		    // the bytes actually read.
		    while ((theLen = theIs.read(theBuf, 0, 65536)) > 0) {
		    	theOs.write(theBuf, 0, theLen);
		    }
		}
		catch( Exception e ) {
			// Switches the content type and rethrows the same exception; once streaming has
			// committed the response, this change has no effect.
			aResponse.setContentType("text/xml");
			throw(e);
		}
		finally {
			// Each close and the release run in their own try, so one failure neither skips the
			// others nor hides the exception from the main block.
			if (theOs != null) try { theOs.close(); } catch( Throwable t ) { }
			if (theIs != null) try { theIs.close(); } catch( Throwable t) { }
			if (theExporter != null) try { theExporter.release(); } catch( Throwable t ) { }
		}
	}
}
