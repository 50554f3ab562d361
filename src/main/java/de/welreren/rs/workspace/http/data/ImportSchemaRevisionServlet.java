/*
 * Accepts a multipart POST carrying one uploaded file plus the form fields "schema" and "version",
 * imports the file as a schema revision, stores it and writes the result as XML. servePostRequest
 * checks the security context, fetches its services from the Spring web application context and
 * creates a temporary file. upload then streams the file part into that file while collecting form
 * fields into RSProperties. The importer from the factory reads the file, the form values are set
 * as descriptor and version, and the service looked up as schemaRevisionServiceSecured creates the
 * revision. Success and failure are both written as XML through the shared static XStream, and a
 * temp file, once created, is handed to safeRemove in the finally block.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.XStream;

import de.welreren.rs.auth.api.RSAccessDeniedException;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.core.http.RestServlet;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.service.io.schema.SchemaRevisionImporter;
import de.welreren.rs.workspace.service.io.schema.SchemaRevisionImporterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ImportSchemaRevisionServlet extends RestServlet {
	// --------------------------------------------------------------- Constants
	private static final long serialVersionUID = 1L;
	
	/**
	 * Form field names whose values become the revision's descriptor and version; a request
	 * lacking either one is answered with an error body.
	 */
	public static final String SCHEMA_KEY = "schema";
	public static final String VERSION_KEY = "version";
	
	/**
	 * Chunk size in bytes (64 KiB) for copying the uploaded file to disk.
	 */
	private static final int BUFFER_SIZE = 65536;
	// --------------------------------------------------------- Static members
	protected static final XStream XSTREAM = XStreamFactory.getXStream();
	static {
	    // Registration runs once when the class loads and changes the XStream shared by every
	    // instance; with the alias, an ImportResponse is written as a schema-revision element
	    // holding id, schema and version elements.
	    XSTREAM.registerConverter(new SchemaImportResponseConverter());
	    XSTREAM.registerConverter(new ImportErrorResponseConverter());
        XSTREAM.alias("schema-revision", ImportResponse.class);
        XSTREAM.alias("error", ImportErrorResponse.class);
	}
	
	// -------------------------------------------------------------- Properties
	private SchemaRevisionService schemaRevisionService;
	private SchemaRevisionImporterFactory schemaRevisionImporterFactory;
	private FileSystemService fileSystemService;
	
	// ---------------------------------------------------------- Constructor(s)
	public ImportSchemaRevisionServlet() {
	    // nothing to do
	}
	
	// ---------------------------------------------------------------- Internals
    protected void initServices() {
        // The services are fetched on every POST and written to the same instance fields that the
        // public setters set.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
        this.setSchemaRevisionService((SchemaRevisionService)ctx.getBean("schemaRevisionServiceSecured"));
        this.setSchemaRevisionImporterFactory((SchemaRevisionImporterFactory)ctx.getBean("schemaRevisionImporterFactory"));
        this.setFileSystemService((FileSystemService)ctx.getBean("fileSystemService"));
    	
    }
    /**
     * Form fields are decoded as UTF-8 into the returned properties, and a repeated field name
     * keeps its last value; exactly one file part is allowed, and it is written to aTempFile. A
     * body that is not multipart, cannot be parsed, has a second file part or has no file part
     * fails with BadRequestException.
     */
    protected RSProperties upload(HttpServletRequest aRequest, File aTempFile) throws Exception {
        if(!ServletFileUpload.isMultipartContent(aRequest))
            throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");

        ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
        
        upload.setHeaderEncoding("UTF-8");
        
        FileItemIterator itemIterator = null;
        try {
            // FileUploadException is wrapped so that a malformed body is reported as a bad
            // request.
            itemIterator = upload.getItemIterator(aRequest);
        } catch (FileUploadException e) {
            throw new BadRequestException(e);
        }
        if(itemIterator == null)
            throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
        
        RSProperties properties = new RSProperties();
        boolean foundFileItem = false;
        // Parts arrive in body order, and each part's stream is read to its end and closed before
        // the iterator moves on, as the streaming API requires.
        while ( itemIterator.hasNext() ) {
            FileItemStream item = itemIterator.next();
            String name = item.getFieldName();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = item.openStream();
                if(item.isFormField()) {
                    properties.setProperty(name, Streams.asString(in, "UTF-8"));
                } else {
                    // A second file part is rejected; the first one is already in the temp file,
                    // which the caller removes.
                    if(foundFileItem)
                        throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
                    
                    foundFileItem = true;
                    // FileOutputStream truncates the empty temp file that the caller created.
                    out = new FileOutputStream(aTempFile);
                    
                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((len = in.read(buf, 0, BUFFER_SIZE)) > 0) 
                        out.write(buf, 0, len);
                    
                    this.log.info(new StringBuilder("written to tempfile[")
                        .append(aTempFile.getAbsolutePath())
                        .append("]")
                        .toString());
                }
            } finally {
                // Close failures are swallowed so that they cannot replace an exception thrown by
                // the copy.
                if(out != null)
                    try { out.close(); } catch(Throwable e) {}
                if(in != null)
                    try { in.close(); } catch(Throwable e) {}
            }
        }
        // A request that has only form fields is rejected as well.
        if(!foundFileItem)
            throw new BadRequestException("illegal content for this request").code("rs.http.bad-request.illegal-content");
        
        return properties;
    }
    
	@Override
	protected final void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest,HttpServletResponse aResponse) throws Exception {
		// Stays null if the security check, service lookup or createTempFile fails, and then
		// nothing is removed in the finally block.
		File tempFile = null;
		try {
		    try {
		        // Failed credentials become RSAccessDeniedException, which the catch blocks below
		        // write as an error response like any other failure.
		        this.checkSecurityContext();
		    } catch (BadCredentialsException e) {
		        throw new RSAccessDeniedException();
		    }
		    
	        // If this throws, tempFile is still null, so the finally block never touches
	        // fileSystemService.
	        this.initServices();
	        
	        // The file lands in the JVM's default temp directory with the prefix tmp and the
	        // suffix .rs.
	        tempFile = File.createTempFile("tmp", ".rs");
	        
	        RSProperties properties = this.upload(aRequest, tempFile);
	        
	        String schema = properties.getProperty(SCHEMA_KEY);
	        String version = properties.getProperty(VERSION_KEY);
	        
	        // These checks run after the upload, so the file is already on disk and gets removed
	        // by the finally block.
	        if(schema == null)
	            throw new BadRequestException("missing schema");
	        if(version == null)
	            throw new BadRequestException("missing version");

	        SchemaRevisionImporter importer = this.schemaRevisionImporterFactory.getImporter(tempFile);
	        RSRevision<RSSchemaContent> revision  = importer.doImport();
	        
	        // The form values replace whatever descriptor and version the importer may have set.
	        revision.setDescriptor(schema);
	        revision.setVersion(version);
	        
	        // The revision returned by create is the one used from here on, so the response
	        // carries the ID it was stored under.
	        revision = schemaRevisionService.create(revision);
	        
			ImportResponse response = new ImportResponse();
			response.setID(revision.getID());
			response.setVersion(revision.getVersion());
			response.setDescriptor(revision.getDescriptor());
			
            // The XML is framed by a newline before and after it.
            aWriter.write("\n");
            XSTREAM.toXML(response, aWriter);
            aWriter.write("\n");
			
	    } catch (RSException e) {
            // Errors are written to the body instead of propagating; an RSException adds its code,
            // template and properties, while other exceptions give only the class name and
            // message.
            ImportErrorResponse errorResponse = new ImportErrorResponse();
            errorResponse.setType(e.getClass().getName());
            errorResponse.setMessage(e.getMessage());
            errorResponse.setCode(e.getCode());
            errorResponse.setTemplate(e.getTemplate());
            errorResponse.setProperties(e.getProperties());
    
            aWriter.write("\n");
            XSTREAM.toXML(errorResponse, aWriter);
            aWriter.write("\n");
            // Logged only after the error body has been written.
            this.log.error(e.getMessage(), e);
            
        } catch (Exception e) {
            ImportErrorResponse errorResponse = new ImportErrorResponse();
            errorResponse.setType(e.getClass().getName());
            errorResponse.setMessage(e.getMessage());
    
            aWriter.write("\n");
            XSTREAM.toXML(errorResponse, aWriter);
            aWriter.write("\n");
            this.log.error(e.getMessage(), e);
        } finally {
		    if(tempFile != null)
		        this.fileSystemService.safeRemove(tempFile);
		}
	}
	
	// Dependenies
    public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
        this.schemaRevisionService = aSchemaRevisionService;
    }
    
    public void setSchemaRevisionImporterFactory(SchemaRevisionImporterFactory aSchemaRevisionImporterFactory) {
        this.schemaRevisionImporterFactory = aSchemaRevisionImporterFactory;
    }
    
    public void setFileSystemService(FileSystemService aFileSystemService) {
        this.fileSystemService = aFileSystemService;
    }
}
