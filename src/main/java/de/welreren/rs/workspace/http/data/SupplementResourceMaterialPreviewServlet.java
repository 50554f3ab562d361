/*
 * Streams the preview of the material that a supplement resource inside a schema revision points
 * to. processItem loads the revision named by the revision parameter through the
 * schemaRevisionServiceSecured bean and passes it, with the resource parameter, to returnMaterial.
 * That method finds the resource, requires supplement content, takes its physical or logical
 * material and reads the storage item behind the material's preview locator. It sends that file if
 * its name ends in a listed extension, and otherwise the default image bundled with the web
 * application. Each missing link in that chain raises a BadRequestException naming the revision
 * and resource.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSMaterial;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.SupplementResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class SupplementResourceMaterialPreviewServlet extends AbstractDownloadDataServlet {
	// --------------------------------------------------------------- Constants
	private static final long serialVersionUID = 1L;
	
	public static final String DEFAULT_PREVIEW_PATH = "/WEB-INF/resources/default_preview.jpg";
	public static final String DEFAULT_NAME = "resource";
	
	/**
	 * Request parameter names; revision carries a schema revision ID.
	 */
	public static final String SCHEMA_REVISION_ID_KEY = "revision";
	public static final String RESOURCE_NAME_KEY = "resource";
	
	// ---------------------------------------------------------- Constructor(s)
	public SupplementResourceMaterialPreviewServlet() {
		// nothing to do
	}
	
	// ---------------------------------------------------------------- Overrides
	@Override
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		// The no-cache headers are skipped for clients that isIE reports; the content type is set
		// either way.
		if (!this.isIE(aRequest, aResponse)) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			aResponse.setDateHeader("Expires", 0); 
		}
		aResponse.setContentType(this.getContentType());
	}
	// ---------------------------------------------------------------- Internals
    private void returnMaterial(HttpServletResponse aResponse, InputStream aIn, OutputStream aOut, RSRevision<RSSchemaContent> aLoaded, String aResourceName) throws Exception {
        // A revision without content is treated like one that lacks the named resource.
        if(aLoaded.getContent() == null || aLoaded.getContent().getResource(aResourceName) == null) 
            throw new BadRequestException(new StringBuilder("unknown resource[")
                .append(aResourceName)
                .append("] for schema-revision[")
                .append(aLoaded.getID())
                .append("]")
                .toString()
            );
        
        RSResource<?> resource = aLoaded.getContent().getResource(aResourceName);
        // Only supplement content has a material to show, so any other resource content is
        // rejected here.
        if(!(resource.getContent() instanceof SupplementResourceContent))
            throw new BadRequestException(new StringBuilder("resource[")
                .append(aResourceName)
                .append("] for schema-revision[")
                .append(aLoaded.getID())
                .append("] is not a supplement-resource")
                .toString()
            );
        
        DataReader<StorageItem> reader = this.dataReaderFactory.getReader(null);

        RSMaterial material = null;
        // A supplement content that is neither physical nor logical leaves material null and fails
        // just below.
        if(resource.getContent() instanceof PhysicalSupplementResourceContent) 
            material = ((PhysicalSupplementResourceContent)resource.getContent()).getMaterial();
        else if(resource.getContent() instanceof LogicalSupplementResourceContent) 
            material = ((LogicalSupplementResourceContent)resource.getContent()).getMaterial();
        if(material == null)
            throw new BadRequestException(new StringBuilder("no material for schema-revision[")
                .append(aLoaded.getID())
                .append("] with resource[")
                .append(aResourceName)
                .append("]")
                .toString()
            );
        
        // The preview locator serves as the storage item ID for both getItem and getFile.
        String itemID = material.getPreviewLocator(); 
        StorageItem item = reader.getItem(itemID);
        if(item == null)
            throw new BadRequestException(new StringBuilder("data[")
                .append(itemID)
                .append("] not available for schema-revision[")
                .append(aLoaded.getID())
                .append("] resource[")
                .append(aResourceName)
                .append("]")
                .toString()
            );

        boolean recognized = false;
        if(item.getFileName() != null) {
            String lowerFileName = item.getFileName().toLowerCase();
            // This list differs from the one in MaterialPreviewServlet: bmp and svg pass and pdf
            // does not, so report.pdf gets the default image, while diagram.SVG, lowercased to
            // diagram.svg, is sent.
            if(lowerFileName.endsWith("jpg") 
                || lowerFileName.endsWith("gif")    
                || lowerFileName.endsWith("png")
                || lowerFileName.endsWith("bmp")
                || lowerFileName.endsWith("txt")
                || lowerFileName.endsWith("xml")
                || lowerFileName.endsWith("svg")
                ) {

                File file = reader.getFile(itemID);
                
                aIn = new FileInputStream(file);
                recognized = true;
            }
        }

        // Reached for a null file name or an unlisted ending; neither path here sets a
        // Content-Disposition header.
        if(recognized == false) {
            ServletContext context = this.getServletContext();
            aIn = context.getResourceAsStream(DEFAULT_PREVIEW_PATH);
        }
        
        try {
            // Copies in 64 KiB chunks until read returns -1; closing the response stream ends the
            // download.
            aOut = aResponse.getOutputStream();
            
            byte[] buf = new byte[65536];
            
            int len;
            while ((len = aIn.read(buf, 0, 65536)) > 0) 
                aOut.write(buf, 0, len);
        } finally {
            // the streams are local to this method, the caller cannot close them
            if(aOut != null)
                try { aOut.close(); } catch(Throwable e) {}
            if(aIn != null)
                try { aIn.close(); } catch(Throwable e) {}
        }
    }
    
    @Override
    protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
        // Both stay null, because returnMaterial receives copies of these references; its
        // assignments never reach this method, and the finally block below has nothing to close.
        OutputStream out = null;
        InputStream in = null;
        try {
            String schemaRevisionID = this.getParameter(aParameterMap, SCHEMA_REVISION_ID_KEY, "no revision id");
            
            // The bean is looked up on every request.
            SchemaRevisionService schemaRevisionService = (SchemaRevisionService)aCtx.getBean("schemaRevisionServiceSecured"); 
            
            RSRevision<RSSchemaContent> loaded = schemaRevisionService.getByID(schemaRevisionID);
            
            // An unknown ID gives a bad request that names it.
            if(loaded == null)
                throw new BadRequestException(new StringBuilder("unknown schema-revision[")
                    .append(schemaRevisionID)
                    .append("]")
                    .toString()
                );
            
            // The resource name is read only after the revision has been found.
            String resourceName = this.getParameter(aParameterMap, RESOURCE_NAME_KEY, "no resource name");

            this.returnMaterial(aResponse, in, out, loaded, resourceName);
        } finally {
            if(out != null)
                try { out.close(); } catch(Throwable e) {}
            if(in != null)
                try { in.close(); } catch(Throwable e) {}
        }
    }
}
