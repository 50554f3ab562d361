/*
 * Streams a preview of a named binary resource from a revision, where the revision ID may belong
 * to either a schema revision or a library revision. processItem looks up the services from the
 * Spring context, reads the required revision and resource parameters, and tries the ID as a
 * schema revision before falling back to a library revision. For a schema revision, the resource
 * comes from a merge of the schema with all of its library revisions; for a library revision, it
 * comes directly from the library content. Both paths end in returnBinaryResource, which copies
 * the stored file, or a default image, into the response.
 */
package de.welreren.rs.workspace.http.data;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.data.DataReader;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;

/**
 * This servlet provides the preview of (binary) resources of a schema-revision or a library-revision.
 *
 */
public class BinaryResourcePreviewServlet extends AbstractDownloadDataServlet {

    private static final long	         serialVersionUID = 1L;

    
    /**
     * This web-application resource is served in place of the stored data when the item has no
     * file name or its name ends in none of the recognised suffixes.
     */
    public static final String           DEFAULT_PREVIEW_PATH = "/WEB-INF/resources/default_preview.jpg";
    
    public static final String           DEFAULT_NAME = "resource";
    /**
     * These are the request parameters read by processItem. Both are required, and an absent or
     * empty value gives a 400 response through getParameter and doGet.
     */
    public static final String           REVISION_ID_KEY = "revision";
    public static final String           RESOURCE_NAME_KEY = "resource";
    
    /**
     * initServices assigns these fields on every request, not at servlet initialisation, so they
     * hold values only after processItem has called it.
     */
    private SchemaRevisionService        schemaRevisionService;
    private LibraryRevisionService       libraryRevisionService;
    private ResourceMergerFactory        resourceMergerFactory;

    @Override
    protected void setResponseHeader( HttpServletRequest  aRequest,
                                      HttpServletResponse aResponse )
        {
        // When the User-Agent contains MSIE, the no-cache headers are left out. For every other
        // client the headers match the base class. The content type is set in both cases.
        if( !isIE( aRequest, aResponse ) )
            {
            aResponse.setHeader("Cache-Control", "no-store");
            aResponse.setHeader("Pragma", "no-cache");
            aResponse.setDateHeader("Expires", 0);
            }

        aResponse.setContentType( getContentType() );
        }

    protected void initServices( WebApplicationContext aCtx )
        {
        // The two revision services are fetched under their secured bean names, and the merger
        // factory under its plain name.
        libraryRevisionService = (LibraryRevisionService)aCtx.getBean("libraryRevisionServiceSecured");
        schemaRevisionService  = (SchemaRevisionService)aCtx.getBean("schemaRevisionServiceSecured");
        resourceMergerFactory  = (ResourceMergerFactory)aCtx.getBean("resourceMergerFactory");
        }

    private void returnBinaryResource( HttpServletResponse aResponse,
                                       RSResource<BinaryResourceContent> aBinaryResource,
                                       String aRevisionID )
            throws Exception
    {
        DataReader<StorageItem> reader = dataReaderFactory.getReader(null);

        // The data locator of the binary content serves as the storage item ID. An item missing
        // from storage is reported as a BadRequestException, which becomes a 400 response.
        String itemID = aBinaryResource.getContent().getDataLocator();
        StorageItem item = reader.getItem(itemID);
        if( item == null )
        {
            throw new BadRequestException( "data[" + itemID + "] not available for resource[" + aBinaryResource.getName() + "] from revision[" + aRevisionID + "]");
        }

        boolean recognized = false;
        InputStream  in  = null;
        OutputStream out = null;
        try
        {
            if( item.getFileName() != null )
                {
                String lowerFileName = item.getFileName().toLowerCase();

                // This is a plain suffix test on the lower-cased file name. For example,
                // "Logo.PNG" is served from its stored file, while "Logo.pdf" falls through to the
                // default preview.
                if( lowerFileName.endsWith("jpg") ||
                    lowerFileName.endsWith("gif") ||
                    lowerFileName.endsWith("png") ||
                    lowerFileName.endsWith("bmp") ||
                    lowerFileName.endsWith("txt") ||
                    lowerFileName.endsWith("xml") ||
                    lowerFileName.endsWith("svg") )
                    {
                    File file = reader.getFile(itemID);
                    in  = new FileInputStream( file );
                    recognized = true;
                    }
                }

            // unknown file types get the default preview image
            if( !recognized )
                {
                ServletContext context = getServletContext();
                in = context.getResourceAsStream( DEFAULT_PREVIEW_PATH );
                }

            // Copies in 64 KiB chunks until read returns zero or less.
            out = aResponse.getOutputStream();
            byte[] buf = new byte[k64];
            int len;
            while( ( len = in.read(buf,0,k64) ) > 0 )
                {
                out.write( buf, 0, len );
                }
            }
        finally
            {
            // Each stream is closed on its own and any failure while closing is swallowed, so an
            // exception from the copy itself is the one that reaches doGet.
            if( out != null )
                {
                try
                    {
                    out.close();
                    }
                catch(Throwable aEx2) {} // ignore
                }
            if( in != null )
                {
                try
                    {
                    in.close();
                    }
                catch( Throwable aEx2) {} // ignore
                }
            }
        }

    private RSResource<BinaryResourceContent> checkBinaryResource( RSResource<? extends RSResourceContent> aResource, String aErrorMessage )
            throws Exception
        {
        // The instanceof test on the content is what makes the unchecked cast below hold. A
        // non-binary resource raises a plain Exception, which doGet reports as 500. This differs
        // from the unknown-resource cases, which raise BadRequestException and give 400.
        if( !(aResource.getContent() instanceof BinaryResourceContent) )
            throw new Exception( aErrorMessage );
        @SuppressWarnings("unchecked")
        RSResource<BinaryResourceContent> result = (RSResource<BinaryResourceContent>) aResource;
        return result;  
        }
    
    private RSResource<BinaryResourceContent> getBinaryResourceFromSchemaRevision( RSRevision<RSSchemaContent> aSchemaRevision, String aResourceName ) throws Exception
        {
        // Every library revision listed in the schema content must exist. The first unknown ID
        // aborts the request with 400 before any merging starts.
        if( aSchemaRevision.getContent() == null )
            throw new BadRequestException( "schema-revision[" + aSchemaRevision.getID() + "] has no content" );
        
        List<RSRevision<RSLibraryContent> > libraryRevisions = new ArrayList<RSRevision<RSLibraryContent>>();
        
        for( String next : aSchemaRevision.getContent().getLibraryRevisions() )
            {
            RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID( next );
            if( libraryRevision == null )
                throw new BadRequestException( "unknown library-revision[" + next + "]" );
            libraryRevisions.add( libraryRevision );
            }

        // The merger receives the schema revision and the loaded library revisions, with null as
        // the second argument, and resolves the name across them. A resource can therefore come
        // from the schema or from one of its libraries.
        ResourceMerger resourceMerger = resourceMergerFactory.getResourceMerger( aSchemaRevision, null, libraryRevisions );
        
        RSResource<? extends RSResourceContent> resource = resourceMerger.getMergedResource( aResourceName );
        if( resource == null )
            throw new BadRequestException( "unknown resource[" + aResourceName + "] for (merged) schema-revision[" + aSchemaRevision.getID() + "]" );

        return checkBinaryResource( resource, "resource[" + aResourceName + "] for (merged) schema-revision[" + aSchemaRevision.getID() + "] is not binary"  );
        }
    
    private RSResource<BinaryResourceContent> getBinaryResourceFromLibraryRevision( RSRevision<RSLibraryContent> aLibraryRevision, String aResourceName ) throws Exception
        {
        if( aLibraryRevision.getContent() == null )
            throw new BadRequestException( "library-revision[" + aLibraryRevision.getID() + "] has no content" );
        
        // Only the library's own content is searched here; it is not merged with any other
        // revision.
        RSResource<? extends RSResourceContent> resource = aLibraryRevision.getContent().getResource( aResourceName );
        if( resource == null )
            throw new BadRequestException( "unknown resource[" + aResourceName + "] for library-revision[" + aLibraryRevision.getID() + "]" );
        
        return checkBinaryResource( resource, "resource[" + aResourceName + "] for revision[" + aLibraryRevision.getID() + "]" + " is not binary"  );
        }
    
    @Override
    protected void processItem( HttpServletResponse aResponse, Map aParameterMap, WebApplicationContext aCtx)
            throws Exception {

        // The services must be in place before the lookups below use them.
        initServices( aCtx );
        
        String revisionID = getParameter( aParameterMap, REVISION_ID_KEY, "missing revision-id");
        String resourceName = getParameter( aParameterMap, RESOURCE_NAME_KEY, "missing resource name");

        // The ID is tried as a schema revision first. Only when that returns null is it tried as a
        // library revision, and if both fail the answer is 400. For example,
        // revision=abc&resource=logo.png finds no schema revision abc, then finds library revision
        // abc, and streams logo.png from that library.
        RSRevision<RSSchemaContent> schemaRevision = schemaRevisionService.getByID( revisionID );
        if( schemaRevision != null )
            {
            RSResource<BinaryResourceContent> binaryResource = getBinaryResourceFromSchemaRevision( schemaRevision, resourceName );
            returnBinaryResource( aResponse, binaryResource, revisionID );
            }
        else
            {
            RSRevision<RSLibraryContent> libraryRevision = libraryRevisionService.getByID( revisionID );
            if( libraryRevision == null )
                throw new BadRequestException( "unknown revision[" + revisionID + "]" );
            RSResource<BinaryResourceContent> binaryResource = getBinaryResourceFromLibraryRevision( libraryRevision, resourceName );
            returnBinaryResource( aResponse, binaryResource, revisionID );
            }
        
        }
}
