/*
 * Answers preview requests for a named resource of a revision with the default image bundled with
 * the web application. processItem requires the revision and resource parameters and reads an
 * optional size that defaults to small. Because preview is null at the check,
 * processUnknownPreview streams the default image, and processPreview hands over to that same
 * method. The size value reaches these methods, but the copy does not depend on it.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.workspace.api.RSResourcePreview;
import de.welreren.rs.workspace.api.preview.ResourcePreviewService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class ResourcePreviewServlet extends AbstractDownloadDataServlet {
	// --------------------------------------------------------------- Constants
	private static final long serialVersionUID = 1L;
	
	/**
	 * Web application resource streamed as the response body.
	 */
	public static final String DEFAULT_PREVIEW_PATH = "/WEB-INF/resources/default_preview.jpg";
	
	public static final String REVISION_ID_KEY = "revision";
	public static final String RESOURCE_NAME_KEY = "resource";
	public static final String RESOURCE_SIZE_KEY = "size";
	
	/**
	 * Accepted size values; only RESOURCE_SIZE_SMALL is referenced, as the default.
	 */
	public static final String RESOURCE_SIZE_SMALL = "small";
	public static final String RESOURCE_SIZE_MEDIUM = "medium";
	public static final String RESOURCE_SIZE_LARGE = "large";
	
	// -------------------------------------------------------------- Properties
	private ResourcePreviewService resourcePreviewService;

	// ---------------------------------------------------------- Constructor(s)
	public ResourcePreviewServlet() {
		// nothing to do
	}
	
	// ---------------------------------------------------------------- Overrides
	@Override
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		// Caching is switched off except for clients that isIE reports; the content type comes
		// from the base class either way.
		if (!this.isIE(aRequest, aResponse)) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			aResponse.setDateHeader("Expires", 0); 
		}
		aResponse.setContentType(this.getContentType());
	}
	
	// ---------------------------------------------------------------- Internals
    protected void initServices(WebApplicationContext aCtx) {
    }
    @Override
    protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
        this.initServices(aCtx);
        
        // required parameters; the values themselves are not used
        this.getParameter(aParameterMap, REVISION_ID_KEY, "missing revision-id");
        this.getParameter(aParameterMap, RESOURCE_NAME_KEY, "missing resource name");
        
        RSResourcePreview preview = null;
        
        // Locale.ENGLISH keeps the upper-casing independent of the server locale, so small always
        // becomes SMALL.
        String previewSize = this.getOptionalParameter(aParameterMap, RESOURCE_SIZE_KEY, RESOURCE_SIZE_SMALL).toUpperCase(Locale.ENGLISH);
        
        // preview is not assigned before this test, so the else branch runs.
        if(preview != null)
            this.processPreview(aResponse, preview, previewSize);
        else
            this.processUnknownPreview(aResponse, previewSize);
    }
    
	private void processUnknownPreview(HttpServletResponse aResponse, String aPreviewSize) throws Exception {
    	OutputStream out = null;
    	InputStream in = null;
    	try {
            // Copies the resource in 64 KiB chunks until read returns -1; the finally block closes
            // both streams and ignores close failures.
            ServletContext context = this.getServletContext();
        	in = context.getResourceAsStream(DEFAULT_PREVIEW_PATH);
        	
            out = aResponse.getOutputStream();

            byte[] buf = new byte[65536];
    		
            int len;
            while ((len = in.read(buf, 0, 65536)) > 0) 
            	out.write(buf, 0, len);
	    } finally {
	    	if(out != null)
	    		try { out.close(); } catch(Throwable e) {}
	    	if(in != null)
	    		try { in.close(); } catch(Throwable e) {}
	    }
	}
	/**
	 * Delegates to processUnknownPreview and passes the size along.
	 */
	private void processPreview(HttpServletResponse aResponse, RSResourcePreview aPreview, String aPreviewSize) throws Exception {
	    this.processUnknownPreview(aResponse, aPreviewSize);
	}
}
