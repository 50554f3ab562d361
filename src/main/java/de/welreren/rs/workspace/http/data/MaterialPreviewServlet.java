/*
 * Sends the preview file of a physical or logical supplement material as an attachment.
 * processItem, the download hook of the base class, looks up the material by its type and id
 * parameters, reads the storage item behind the material's preview locator and streams that file
 * when its name ends in one of a fixed set of extensions. Any other name, or no name, sends the
 * default image bundled with the web application instead. A missing material, preview locator or
 * storage item raises a BadRequestException.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSWorkspaceMaterial;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.material.LogicalSupplementMaterialService;
import de.welreren.rs.workspace.api.material.PhysicalSupplementMaterialService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

public class MaterialPreviewServlet extends AbstractDownloadDataServlet {
	// --------------------------------------------------------------- Constants
	private static final long serialVersionUID = 1L;
	/**
	 * Web application resource sent when the item's file name is not recognised, and the file name
	 * announced for it.
	 */
	public static final String DEFAULT_PREVIEW_PATH = "/WEB-INF/resources/default_preview.jpg";
	public static final String DEFAULT_PREVIEW_NAME = "default_preview.jpg";
	
	/**
	 * Request parameter names and the two accepted material type values; the type is compared
	 * ignoring case, so Physical-Supplement also matches.
	 */
	public static final String MATERIAL_TYPE_KEY = "type";
	public static final String PHYSICAL_SUPPLEMENT_MATERIAL = "physical-supplement";
	public static final String LOGICAL_SUPPLEMENT_MATERIAL = "logical-supplement";
	public static final String MATERIAL_KEY = "material";
	
	// ---------------------------------------------------------- Constructor(s)
	public MaterialPreviewServlet() {
		// nothing to do
	}
	
	// ---------------------------------------------------------------- Overrides
	@Override
	protected void setResponseHeader(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		// The no-cache headers are skipped for clients that isIE reports, but the content type is
		// set in every case.
		if (!this.isIE(aRequest, aResponse)) {
			aResponse.setHeader("Cache-Control", "no-store");
			aResponse.setHeader("Pragma", "no-cache");
			// An Expires date of 0 is the epoch, so the response counts as already expired.
			aResponse.setDateHeader("Expires", 0); 
		}
		aResponse.setContentType(this.getContentType());
	}
	// ---------------------------------------------------------------- Internals
    private RSWorkspaceMaterial getMaterial(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
		RSWorkspaceMaterial material = null;
		
		String materialID = this.getParameter(aParameterMap, MATERIAL_KEY, "no material id");
		String materialType = this.getParameter(aParameterMap, MATERIAL_TYPE_KEY, "no material type");
		
		// Each type has its own Spring bean, and any other type value is rejected before any
		// lookup.
		if(materialType.equalsIgnoreCase(PHYSICAL_SUPPLEMENT_MATERIAL)) {
			material = ((PhysicalSupplementMaterialService)aCtx.getBean("physicalSupplementMaterialService")).getByID(materialID);
		}
		else if(materialType.equalsIgnoreCase(LOGICAL_SUPPLEMENT_MATERIAL)) {
			material = ((LogicalSupplementMaterialService)aCtx.getBean("logicalSupplementMaterialService")).getByID(materialID);
		}
		else
			throw new BadRequestException(new StringBuilder("unknown material type: ").append(materialType).toString());
		
		// A known type with an unknown id also ends here.
		if(material == null)
			throw new BadRequestException(new StringBuilder("unknown material type[").append(materialType).append("] id[").append(materialID).append("]").toString());
		
		return material;
    }
    
	@Override
    protected void processItem(HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx) throws Exception {
	    OutputStream out = null;
	    InputStream in = null;
	    try {
            RSWorkspaceMaterial material = this.getMaterial(aResponse, aParameterMap, aCtx);
            // A material without a preview locator is an error; the default image is used only
            // when an item exists but its name is not recognised.
            if(material.getPreviewLocator() == null) 
                throw new BadRequestException(new StringBuilder("no preview-data for material[")
                    .append(material.getID())
                    .append("]")
                    .toString()
                );

            // One reader, obtained with a null argument, serves both getItem and getFile below.
            DataReader<StorageItem> reader = this.dataReaderFactory.getReader(null);
            
            StorageItem item = reader.getItem(material.getPreviewLocator());
            if(item == null)
                throw new BadRequestException(new StringBuilder("data[")
                    .append(material.getPreviewLocator())
                    .append("] not available for material[")
                    .append(material.getID())
                    .append("]")
                    .toString()
                );

            boolean recognized = false;
            if(item.getFileName() != null) {
                String lowerFileName = item.getFileName().toLowerCase();
                // The match is on the lowercased ending without a dot: scan.PNG becomes scan.png
                // and passes, while photo.jpeg fails because it ends in jpeg, not jpg.
                if(lowerFileName.endsWith("jpg") 
                    || lowerFileName.endsWith("gif")    
                    || lowerFileName.endsWith("png")
                    || lowerFileName.endsWith("pdf")
                    || lowerFileName.endsWith("txt")
                    || lowerFileName.endsWith("xml")
                    ) {
                    
                    // The stored file name goes into the header as it is, without quotes.
                    aResponse.setHeader("Content-Disposition", new StringBuilder("attachment; filename=")
                        .append(item.getFileName())
                        .toString()
                    );
                    
                    File file = reader.getFile(material.getPreviewLocator());
                    
                    in = new FileInputStream(file);
                    recognized = true;
                }
            }
    
            // Reached for a null file name or an unlisted ending.
            if(recognized == false) {
                ServletContext context = this.getServletContext();
                aResponse.setHeader("Content-Disposition", new StringBuilder("attachment; filename=")
                    .append(DEFAULT_PREVIEW_NAME)
                    .toString()
                );
                in = context.getResourceAsStream(DEFAULT_PREVIEW_PATH);
            }
    		
            out = aResponse.getOutputStream();

            byte[] buf = new byte[65536];
		
            int len;
            // Copies in 64 KiB chunks until read returns -1; closing the response stream in the
            // finally block ends the download.
            while ((len = in.read(buf, 0, 65536)) > 0) 
            	out.write(buf, 0, len);
	    } finally {
	    	if(out != null)
	    		try { out.close(); } catch(Throwable e) {}
	    	if(in != null)
	    		try { in.close(); } catch(Throwable e) {}
	    }
   	}
}
