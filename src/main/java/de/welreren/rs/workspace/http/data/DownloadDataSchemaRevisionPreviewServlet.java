/*
 * Serves one of three kinds of data belonging to a schema-revision preview: a given result, a
 * given log, or the preview's own preview data. processItem loads the preview by the required
 * "preview" parameter through the schemaRevisionPreviewServiceSecured bean. It then chooses by
 * optional parameters: "result" takes precedence over "log", and with neither the preview data is
 * returned. Each branch first checks that the requested id belongs to the preview through
 * containsValue, then reads it from storage. An "attach" value of "true" in any case adds an
 * attachment header, and results with an unrecognised file ending are replaced by a default image
 * from the web application.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSSchemaRevisionPreview;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.preview.SchemaRevisionPreviewService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet für den Download der Vorschau, der Ergebnisse und Logs einer Schema-Revision-Vorschau
 */
public class DownloadDataSchemaRevisionPreviewServlet extends AbstractDownloadDataServlet {
	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_PREVIEW_PATH		= "/WEB-INF/resources/default_preview.jpg";
	public static final String DEFAULT_PREVIEW_NAME 	= "default_preview.jpg";
	
	public static final String PREVIEW_KEY				= "preview";
	public static final String LOG_KEY					= "log";
	public static final String RESULT_KEY				= "result";
	public static final String ATTACH_KEY				= "attach";
	
	@Override
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		if(isIE(aRequest, aResponse) == false) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			aResponse.setDateHeader("Expires", 0);
		}
	}
		
	/**
	 * Assigning aIn and aOut changes only these local parameters, not the variables in
	 * processItem, so this method must close its own input stream. Logs are always sent as
	 * text/plain.
	 */
	private void returnLog(HttpServletResponse aResponse, InputStream aIn, OutputStream aOut, RSSchemaRevisionPreview aLoaded, String aLogID, boolean aAttach) throws Exception {
		if(aLoaded.containsValue(aLogID) == false)
			throw new BadRequestException("unknown log[" + aLogID + "] for preview[" + aLoaded.getID() + "]");
			
		DataReader<StorageItem> reader = dataReaderFactory.getReader(null);
		StorageItem item = reader.getItem(aLogID);
		if(item == null)
			throw new BadRequestException("log-data[" + aLogID + "] not available for preview[" + aLoaded.getID() + "]");
		
		// The attachment header is added only when requested and when the stored item has a file
		// name.
		if(aAttach == true && item.getFileName() != null)
			aResponse.setHeader("Content-Disposition", "attachment; filename=" + item.getFileName());
				
		File file = reader.getFile(aLogID);
		aIn = new FileInputStream(file);

		try {
			aOut = aResponse.getOutputStream();

			aResponse.setContentType("text/plain");
			
			byte[] buf = new byte[64 * 1024];
			int len;
		
			while((len = aIn.read(buf, 0, buf.length)) > 0) 
				aOut.write(buf, 0, len);
		} finally {
			try { aIn.close(); } catch(Throwable e) { /* ignore */ }
		}
	}
	
	/**
	 * Uses the preview data id as the result id, so the same ownership check, type detection and
	 * default-image fallback apply.
	 */
	private void returnPreview(HttpServletResponse aResponse, InputStream aIn, OutputStream aOut, RSSchemaRevisionPreview aLoaded, boolean aAttach) throws Exception {
		if(aLoaded.getPreviewData() == null)
			throw new BadRequestException("no data for preview[" + aLoaded.getID() + "]");			

		returnPreview(aResponse, aIn, aOut, aLoaded, aLoaded.getPreviewData(), aAttach);
	}
	
	/**
	 * As with returnLog, the streams assigned here stay local, so the input is closed in this
	 * method's own finally block.
	 */
	private void returnPreview(HttpServletResponse aResponse, InputStream aIn, OutputStream aOut, RSSchemaRevisionPreview aLoaded, String aResultID, boolean aAttach) throws Exception {
		if(aLoaded.containsValue(aResultID) == false)
			throw new BadRequestException("unknown result[" + aResultID + "] for preview[" + aLoaded.getID() + "]");
			
		DataReader<StorageItem> reader = dataReaderFactory.getReader(null);
		StorageItem item = reader.getItem(aResultID);
		if(item == null)
			throw new BadRequestException("data[" + aResultID + "] not available for preview[" + aLoaded.getID() + "]");

		boolean recognized = false;
		
		if(item.getFileName() != null) {
			String lowerFileName = item.getFileName().toLowerCase();
			
			// The lower-cased name is tested by ending only, without a dot. "vol" is accepted here
			// but has no entry in ContentTypeUtil, so "model.vol" is sent as text/plain, while
			// "scan.JPG" becomes "scan.jpg" and gets image/jpg.
			if(lowerFileName.endsWith("jpg") == true || lowerFileName.endsWith("gif") == true || lowerFileName.endsWith("png") == true || 
					lowerFileName.endsWith("pdf") == true || lowerFileName.endsWith("txt") == true || lowerFileName.endsWith("vol") == true ||
					lowerFileName.endsWith("xml") == true) {
				if(aAttach == true)
					aResponse.setHeader("Content-Disposition", "attachment; filename=" + item.getFileName());
				
				File file = reader.getFile(aResultID);
				aIn = new FileInputStream(file);
				recognized = true;
				
				aResponse.setContentType(ContentTypeUtil.getContentTypeByFileName(lowerFileName, "text/plain"));
			}
		}
		
		// unknown file types are replaced by the default preview image
		if(recognized == false) {
			// In this branch the stored file is not read at all; the bundled image is streamed
			// instead, and no content type is set here.
			ServletContext context = getServletContext();

			if(aAttach == true)
				aResponse.setHeader("Content-Disposition", "attachment; filename=" + DEFAULT_PREVIEW_NAME);
			aIn = context.getResourceAsStream(DEFAULT_PREVIEW_PATH); 
		}

		try {
			aOut = aResponse.getOutputStream();
			
			byte[] buf = new byte[64 * 1024];
			int len;
		
			while((len = aIn.read(buf, 0, buf.length)) > 0) 
				aOut.write(buf, 0, len);
		} finally {
			if(aIn != null)
				try { aIn.close(); } catch(Throwable e) { /* ignore */ }
		}
	}
	
	@Override
	protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
		OutputStream out = null;
		InputStream in = null;
		
		try {
			String previewID = getParameter(aParameterMap, PREVIEW_KEY, "no preview id");
			
			SchemaRevisionPreviewService previewService = (SchemaRevisionPreviewService) aCtx.getBean("schemaRevisionPreviewServiceSecured");
			RSSchemaRevisionPreview loaded = previewService.getByID(previewID);
			
			if(loaded == null) {
				throw new BadRequestException("unknown preview[" + previewID + "]");
			}
			
			String resultID = getOptionalParameter(aParameterMap, RESULT_KEY);
			String logID = getOptionalParameter(aParameterMap, LOG_KEY);
			
			String attachString = getOptionalParameter(aParameterMap, ATTACH_KEY);
			// Only a case-insensitive "true" enables the attachment; an absent parameter gives
			// false.
			boolean attach = Boolean.TRUE.toString().equalsIgnoreCase(attachString);
			
			// A result id takes precedence, so a request carrying both "result" and "log" returns
			// the result.
			if(resultID != null)
				returnPreview(aResponse, in, out, loaded, resultID, attach);
			else 
				if(logID != null)
					returnLog(aResponse, in, out, loaded, logID, attach);
				else
					returnPreview(aResponse, in, out, loaded, attach);
		} finally {
			if(out != null)
				try { out.close(); } catch(Throwable e) { /* ignore */ }  
			if(in != null)
				try { in.close(); } catch(Throwable e) { /* ignore */ }	
		}
	}
}
