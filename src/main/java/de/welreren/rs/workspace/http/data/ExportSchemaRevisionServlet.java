/*
 * Serves one schema revision as a zip download. processItem takes the revision id from the
 * "schemarevision" parameter and loads the revision and its schema through secured service beans
 * from the Spring context. It gets a file from an exporter made for that revision and streams it,
 * with attachment headers, in 64 KiB blocks. The finally block closes both streams and releases
 * the exporter on success and failure alike.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.io.schema.SchemaRevisionExporter;
import de.welreren.rs.workspace.service.io.schema.SchemaRevisionExporterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class ExportSchemaRevisionServlet extends AbstractDownloadDataServlet {

	private static final long serialVersionUID = 1L;

	public static final String SCHEMAREVISION_KEY = "schemarevision";
	private static final String SCHEMAREVISION_EXPORT_FILE_PREFIX = "schema-revision-export";

	/**
	 * Forbids caching for every client that isIE does not accept, then sets the default content
	 * type, which a successful export replaces with application/zip.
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
	 * The name is the prefix, the schema name and the version joined by "-". Schema "inv" at
	 * version 5 gives "schema-revision-export-inv-5.zip". The name goes into Content-Disposition
	 * as a quoted string.
	 */
	private String getExportName(RSRevision<RSSchemaContent> aRevision, RSSchema aSchema) {
		StringBuilder theBld = new StringBuilder();
		theBld.append(SCHEMAREVISION_EXPORT_FILE_PREFIX).append("-");
		theBld.append(aSchema.getName()).append("-");
		theBld.append(aRevision.getVersion());
		theBld.append(".zip");
		return(theBld.toString());
	}
	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx)
			throws Exception {
		String theSchemaRevisionID = getParameter(aParameterMap, SCHEMAREVISION_KEY, "no schema-revision id");
		
		SchemaRevisionService theSchemaRevisionService = (SchemaRevisionService) aCtx.getBean("schemaRevisionServiceSecured");
		SchemaService theSchemaService = (SchemaService) aCtx.getBean("schemaServiceSecured");
		SchemaRevisionExporterFactory theSchemaRevisionExporterFactory = (SchemaRevisionExporterFactory) aCtx.getBean("schemaRevisionExporterFactory");
		
		// A missing revision or schema ends the request with a BadRequestException naming the id
		// that failed, before any exporter is created.
		RSRevision<RSSchemaContent> theSchemaRevision = theSchemaRevisionService.getByID(theSchemaRevisionID);
		if (theSchemaRevision == null)
			throw new BadRequestException(new StringBuilder().append("unknown schema-revision[").append(theSchemaRevisionID).append("]").toString());
		RSSchema theSchema = theSchemaService.getByID(theSchemaRevision.getDescriptor());
		if (theSchema == null)
			throw new BadRequestException(new StringBuilder().append("unknown schema-descriptor[").append(theSchemaRevision.getDescriptor()).append("]").toString());
		
		// These start as null so the finally block cleans up only what was opened.
		OutputStream theOs = null;
		InputStream theIs = null;
		SchemaRevisionExporter theExporter = null;
		try {
			theExporter = theSchemaRevisionExporterFactory.getExporter(theSchemaRevision);
			File theFile = theExporter.doExport();
			// Backslashes are doubled before quotes are escaped; the reverse order would double
			// the backslash put in front of each quote. A name containing a"b becomes a\"b.
			aResponse.setHeader("Content-Disposition",  new StringBuilder().append("attachment; filename=\"").append(getExportName(theSchemaRevision, theSchema).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"").toString());
			// Taken from the finished file, so it is only known after doExport.
			aResponse.setHeader("Content-Length",  String.valueOf(theFile.length()));
			aResponse.setHeader("Content-Transfer-Encoding", "binary");
			aResponse.setContentType("application/zip");
		    theIs = new FileInputStream(theFile);
		    theOs = aResponse.getOutputStream();
		    byte[] theBuf = new byte[65536];
		    int theLen;
		    // read returns -1 at the end of the file, ending the loop; each pass writes just the
		    // bytes read.
		    while ((theLen = theIs.read(theBuf, 0, 65536)) > 0) {
		    	theOs.write(theBuf, 0, theLen);
		    }
		}
		catch( Exception e ) {
			// Changes the content type and rethrows the same exception; once streaming has
			// committed the response, the change has no effect.
			aResponse.setContentType("text/xml");
			throw(e);
		}
		finally {
			// Each cleanup has its own try, so one failure neither skips the others nor hides the
			// exception from the main block.
			if (theOs != null) try { theOs.close(); } catch( Throwable t ) { }
			if (theIs != null) try { theIs.close(); } catch( Throwable t) { }
			if (theExporter != null) try { theExporter.release(); } catch( Throwable t ) { }
		}
	}
}
