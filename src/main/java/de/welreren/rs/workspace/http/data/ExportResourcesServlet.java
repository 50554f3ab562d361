/*
 * Exports a chosen set of resources as a zip download in answer to a POST. The "export" parameter
 * holds an XML descriptor, which XStream turns into either a schema-revision or a library-revision
 * descriptor. processPost resolves the named resources, either by merging the schema revision with
 * the library revisions it lists or directly from one library revision. It then hands the list to
 * an exporter and streams the resulting file. doPost fixes the order of the steps (response
 * headers, role check, service lookup, processing) and maps each failure to an HTTP error status.
 */
package de.welreren.rs.workspace.http.data;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.core.xstream.XStreamFactory;
import de.welreren.rs.workspace.api.RSLibrary;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSSchema;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.LibraryService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaRevisionService;
import de.welreren.rs.workspace.api.schema.SchemaService;
import de.welreren.rs.workspace.service.io.resource.ResourcesExporter;
import de.welreren.rs.workspace.service.io.resource.ResourcesExporterFactory;
import de.welreren.rs.workspace.service.production.ResourceMerger;
import de.welreren.rs.workspace.service.production.ResourceMergerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

public class ExportResourcesServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The static block below registers the two descriptor aliases and converters on this instance,
	 * then limits deserialisation to null, primitives, String and the two descriptor classes.
	 */
	private static final XStream XSTREAM = XStreamFactory.getXStream();
	
	static {
		XSTREAM.alias("export-schema-resources", SchemaRevisionResourcesDescriptor.class);
		XSTREAM.alias("export-library-resources", LibraryRevisionResourcesDescriptor.class);
		
		XSTREAM.registerConverter(new SchemaRevisionResourcesDescriptorConverter());
		XSTREAM.registerConverter(new LibraryRevisionResourcesDescriptorConverter());
		
		// NoTypePermission.NONE clears any earlier permission, so it must come before the specific
		// permissions that follow it.
		XSTREAM.addPermission(NoTypePermission.NONE);
		XSTREAM.addPermission(NullPermission.NULL);
		XSTREAM.addPermission(PrimitiveTypePermission.PRIMITIVES);
		XSTREAM.allowTypes(new Class[] {
			String.class,
			SchemaRevisionResourcesDescriptor.class,
			LibraryRevisionResourcesDescriptor.class
		});
	}
	
	protected Log log = LogFactory.getLog(this.getClass());

	private static final int BUFFER_SIZE = 1024 * 64;
	private static final String EXPORT_KEY = "export";
	private static final String RESOURCE_EXPORT_FILE_PREFIX = "resource-export";
	
	/**
	 * Placeholder content type sent by setResponseHeader; a successful export overwrites it with
	 * application/zip.
	 */
	protected String getContentType() {
		return("unknown");
	}
	/**
	 * Only the first value of a parameter is used. A null map, a missing key, an empty value
	 * array, or a null or empty first value all raise a BadRequestException with the given
	 * message, which doPost turns into status 400.
	 */
	protected String getParameter(Map aParameterMap, String aKey, String anErrorMessage)
			throws Exception {
		if (aParameterMap == null)
			throw new BadRequestException(anErrorMessage);
		String[] theValues = (String[]) aParameterMap.get(aKey);
		if ((theValues == null) || (theValues.length == 0))
			throw new BadRequestException(anErrorMessage);
		String theValue = theValues[0];
		if ((theValue == null) || (theValue.length() == 0))
			throw new BadRequestException(anErrorMessage);
		return (theValue);
	}
	/**
	 * Passes only when the current authentication holds an authority exactly equal to
	 * ROLE_RS_USER. No authentication, or no such authority, throws BadCredentialsException, which
	 * doPost answers with 401.
	 */
	protected void checkSecurityContext()
			throws Exception {
		SecurityContext theSecurityContext = SecurityContextHolder.getContext();
		Authentication theAuth = theSecurityContext.getAuthentication();
		if (theAuth != null) {
			Iterator<? extends GrantedAuthority> theIt = theAuth.getAuthorities().iterator();
            while (theIt.hasNext()) {
                GrantedAuthority theGA = theIt.next();
                if (theGA.getAuthority().equals("ROLE_RS_USER"))
                	return;
            }
		}
		throw(new BadCredentialsException("unauthorized access"));
	}
	/**
	 * Case-insensitive search for "MSIE" in the User-Agent; a request without that header counts
	 * as not IE.
	 */
	protected boolean isIE(HttpServletRequest aRequest, HttpServletResponse aResponse) {
		String theUA = aRequest.getHeader("User-Agent");
		if ((theUA != null) && (theUA.toUpperCase().indexOf("MSIE") != -1))
			return(true);
		return(false);
	}
	/**
	 * Clients other than IE get headers that forbid caching the download.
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
	 * Joins the prefix, the object name and the revision version with "-"; schema "inv" at version
	 * 5 gives "resource-export-inv-5.zip".
	 */
	private String getExportName(RSRevision<?> aRevision, RSWorkspaceObject aWorkspaceObject) {
		StringBuilder theBld = new StringBuilder();
		theBld.append(RESOURCE_EXPORT_FILE_PREFIX).append("-");
		theBld.append(aWorkspaceObject.getName()).append("-");
		theBld.append(aRevision.getVersion());
		theBld.append(".zip");
		return(theBld.toString());
	}
	/**
	 * These service references are filled by initServices on every POST from the web application
	 * context; processPost relies on them having been set first.
	 */
	private LibraryRevisionService libraryRevisionService;
	private SchemaRevisionService schemaRevisionService;
	private SchemaService schemaService;
	private LibraryService libraryService;
	private ResourcesExporterFactory resourcesExporterFactory;
	private ResourceMergerFactory resourceMergerFactory;
	
	
	protected void initServices() {
		WebApplicationContext theApplicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		setLibraryRevisionService((LibraryRevisionService) theApplicationContext.getBean("libraryRevisionServiceSecured"));
		setLibraryService((LibraryService) theApplicationContext.getBean("libraryServiceSecured"));
		setSchemaRevisionService((SchemaRevisionService) theApplicationContext.getBean("schemaRevisionServiceSecured"));
		setSchemaService((SchemaService) theApplicationContext.getBean("schemaServiceSecured"));
		setResourcesExporterFactory((ResourcesExporterFactory) theApplicationContext.getBean("resourcesExporterFactory"));
		setResourceMergerFactory((ResourceMergerFactory) theApplicationContext.getBean("resourceMergerFactory"));
	}
	
	/**
	 * Headers are set before the role check, and services are looked up only after it passes. The
	 * specific catch blocks must stay ahead of the general Exception one; each sends the exception
	 * message as the error text and logs it.
	 */
	public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws ServletException, IOException {
		setResponseHeader(aRequest, aResponse);
		try {
			checkSecurityContext();
			initServices();
			processPost(aRequest, aResponse);
		}
		catch (BadCredentialsException e) {
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			if (log.isErrorEnabled()) log.error(e.getMessage(), e);
		}
		catch (BadRequestException e) {
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			if (log.isErrorEnabled()) log.error(e.getMessage(), e);
		}
		catch (Exception e) {
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			if (log.isErrorEnabled()) log.error(e.getMessage(), e);
		}
	}
	private void processPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
			throws Exception {
		String theExportResourcesXMLDescriptor = getParameter(aRequest.getParameterMap(), EXPORT_KEY, "no export resource descriptor");
		// A document whose root maps to another allowed type, such as a plain string, fails this
		// cast and ends as status 500.
		ResourcesDescriptor theResourcesDescriptor = (ResourcesDescriptor) XSTREAM.fromXML(theExportResourcesXMLDescriptor);
		List<RSResource<? extends RSResourceContent>> theResourceList = new ArrayList();
		
		String theExportFileName;
		
		// Schema branch: the revision must exist and have content, and its schema descriptor must
		// resolve.
		if (theResourcesDescriptor instanceof SchemaRevisionResourcesDescriptor) {
			RSRevision<RSSchemaContent> theSchemaRevision = schemaRevisionService.getByID(theResourcesDescriptor.getID());
			if (theSchemaRevision == null)
				throw new BadRequestException(new StringBuilder().append("unknown schema-revision[").append(theResourcesDescriptor.getID()).append("]").toString());
			if (theSchemaRevision.getContent() == null)
				throw new BadRequestException(new StringBuilder().append("schema-revision[").append(theResourcesDescriptor.getID()).append("] has no content").toString());
			RSSchema theSchema = schemaService.getByID(theSchemaRevision.getDescriptor());
			if (theSchema == null)
				throw new BadRequestException(new StringBuilder().append("unknown schema-descriptor[").append(theSchemaRevision.getDescriptor()).append("]").toString());
			
			// Every library revision listed in the schema content must resolve; one unknown id
			// fails the whole request with 400.
			List<RSRevision<RSLibraryContent>> theLibraryRevisionList = new ArrayList();
			for (String theLibraryRevisionID : theSchemaRevision.getContent().getLibraryRevisions()) {
				RSRevision<RSLibraryContent> theLibraryRevision = libraryRevisionService.getByID(theLibraryRevisionID);
				if (theLibraryRevision == null)
					throw new BadRequestException(new StringBuilder().append("unknown library-revision[").append(theLibraryRevisionID).append("]").toString());
				theLibraryRevisionList.add(theLibraryRevision);
			}
			
			// The merger combines the schema revision with its library revisions, and each
			// requested name must be found in that merged view.
			ResourceMerger theResourceMerger = resourceMergerFactory.getResourceMerger(theSchemaRevision, null, theLibraryRevisionList);
			// The names come from a HashSet, so duplicates were already removed, and the export
			// order follows the set rather than the XML.
			for (String theId : theResourcesDescriptor.getResourceNames()) {
				RSResource<? extends RSResourceContent> theResource = theResourceMerger.getMergedResource(theId);
				if (theResource == null)
					throw new BadRequestException(new StringBuilder().append("unknown resource[").append(theId).append("] for (merged) schema-revision[").append(theResourcesDescriptor.getID()).append("]").toString());
				theResourceList.add(theResource);
			}
			theExportFileName = getExportName(theSchemaRevision, theSchema);
		} 
		else {
			// Library branch: resources are taken straight from the revision content, without
			// merging.
			if (theResourcesDescriptor instanceof LibraryRevisionResourcesDescriptor) {
				RSRevision<RSLibraryContent> theLibraryRevision = libraryRevisionService.getByID(theResourcesDescriptor.getID());
				if (theLibraryRevision == null)
					throw new BadRequestException(new StringBuilder().append("unknown library-revision[").append(theResourcesDescriptor.getID()).append("]").toString());
				if (theLibraryRevision.getContent() == null)
					throw new BadRequestException(new StringBuilder().append("library-revision[").append(theResourcesDescriptor.getID()).append("] has no content").toString());
				RSLibrary theLibrary = libraryService.getByID(theLibraryRevision.getDescriptor());
				if (theLibrary == null)
					throw new BadRequestException(new StringBuilder().append("unknown library-descriptor[").append(theLibraryRevision.getDescriptor()).append("]").toString());
				for (String theId : theResourcesDescriptor.getResourceNames()) {
					RSResource<? extends RSResourceContent> theResource = theLibraryRevision.getContent().getResource(theId);
					if (theResource == null)
						throw new BadRequestException(new StringBuilder().append("unknown resource[").append(theId).append("] for library-revision[").append(theResourcesDescriptor.getID()).append("]").toString());
					theResourceList.add(theResource);
				}
				theExportFileName = getExportName(theLibraryRevision, theLibrary);
			}
			else {
				// Any other descriptor type is rejected, with the raw XML quoted in the message.
				throw new BadRequestException(new StringBuilder().append("illegal resources descriptor[").append(theExportResourcesXMLDescriptor).append("]").toString());
			}
		}
		// These stay null until opened, so the finally block cleans up only what exists.
		OutputStream theOs = null;
		InputStream theIs = null;
		ResourcesExporter theExporter = null;
		try {
			theExporter = resourcesExporterFactory.getExporter(theResourceList);
			File theFile = theExporter.doExport();
			// URLEncoder writes a space as "+" and leaves "*" unencoded, so both are replaced to
			// get the percent-encoding that filename* expects.
			String theEncodedFileName = URLEncoder.encode(theExportFileName, "UTF-8").replace("+", "%20").replace("*", "%2A");
			// The plain filename is an ASCII fallback: any character outside 0x20 to 0x7E, and any
			// quote or backslash, becomes "_", while filename* carries the full UTF-8 name.
			// "resource-export-Straße 1-2.zip" gives filename "resource-export-Stra_e 1-2.zip" and
			// filename* "resource-export-Stra%C3%9Fe%201-2.zip".
			aResponse.setHeader("Content-Disposition",  new StringBuilder().append("attachment; filename=\"").append(theExportFileName.replaceAll("[^\\x20-\\x7E]|[\"\\\\]", "_")).append("\"; filename*=UTF-8''").append(theEncodedFileName).toString());
			// The length of the finished file, so it must be read after doExport.
			aResponse.setHeader("Content-Length",  String.valueOf(theFile.length()));
			aResponse.setHeader("Content-Transfer-Encoding", "binary");
			aResponse.setContentType("application/zip");
		    theIs = new FileInputStream(theFile);
		    theOs = aResponse.getOutputStream();
		    byte[] theBuf = new byte[BUFFER_SIZE];
		    int theLen;
		    // read returns -1 at the end of the file, which ends the loop; only the bytes read are
		    // written.
		    while ((theLen = theIs.read(theBuf, 0, BUFFER_SIZE)) > 0) {
		    	theOs.write(theBuf, 0, theLen);
		    }
		}
		catch( Exception e ) {
			// Switches the content type and rethrows the same exception, so doPost maps it to an
			// error status. If streaming has already committed the response, the change has no
			// effect.
			aResponse.setContentType("text/xml");
			throw(e);
		}
		finally {
			// Each close and the exporter release has its own try, so one failure neither skips
			// the rest nor hides the exception from the main block.
			if (theOs != null) try { theOs.close(); } catch( Throwable t ) { }
			if (theIs != null) try { theIs.close(); } catch( Throwable t) { }
			if (theExporter != null) try { theExporter.release(); } catch( Throwable t ) { }
		}
	}
	public void setLibraryRevisionService(LibraryRevisionService aLibraryRevisionService) {
		libraryRevisionService = aLibraryRevisionService;
	}
	public void setLibraryService(LibraryService aLibraryService) {
		libraryService = aLibraryService;
	}
	public void setSchemaRevisionService(SchemaRevisionService aSchemaRevisionService) {
		schemaRevisionService = aSchemaRevisionService;
	}
	public void setSchemaService(SchemaService aSchemaService) {
		schemaService = aSchemaService;
	}
	public void setResourcesExporterFactory(ResourcesExporterFactory aResourcesExporterFactory) {
		resourcesExporterFactory = aResourcesExporterFactory;
	}
	public void setResourceMergerFactory(ResourceMergerFactory aResourceMergerFactory) {
		resourceMergerFactory = aResourceMergerFactory;
	}
	/**
	 * Parsed form of the export request: the id of a schema or library revision and the names of
	 * the resources to export.
	 */
	private static class ResourcesDescriptor {
		private String id;
		private Set<String> resourceNames;
		public String getID() {
			return(id);
		}
		public void setID(String anID) {
			id = anID;
		}
		/**
		 * Creates an empty set on first access, so callers never get null.
		 */
		public Set<String> getResourceNames() {
			if (resourceNames == null)
				resourceNames = new HashSet();
			return(resourceNames);
		}
		public void setResourceNames(Set<String> aResourceNames) {
			resourceNames = aResourceNames;
		}
	}
	/**
	 * The subclass, chosen by the XML alias, decides which branch of processPost handles the
	 * request.
	 */
	private static class SchemaRevisionResourcesDescriptor extends ResourcesDescriptor {
	}
	private static class LibraryRevisionResourcesDescriptor extends ResourcesDescriptor {
	}
	/**
	 * Only reads descriptors; marshal writes nothing.
	 */
	private static abstract class ResourcesDescriptorConverter extends AbstractIOConverter {
		protected abstract ResourcesDescriptor createInstance();
		public void marshal(Object aValue, HierarchicalStreamWriter aHSW, MarshallingContext aCtx)  {}
		/**
		 * Reads the id first and then the resource names. The names are copied into a HashSet, so
		 * a name repeated in the XML collapses into one.
		 */
		public Object unmarshal(HierarchicalStreamReader aHSR, UnmarshallingContext aCtx) {
			ResourcesDescriptor theRD = createInstance();
	    	theRD.setID(getString(aHSR));
	    	theRD.setResourceNames(new HashSet(getStrings(aHSR)));
	    	return(theRD);
		}
	}
	private static class SchemaRevisionResourcesDescriptorConverter extends ResourcesDescriptorConverter {
	    /**
	     * Exact class match, so this converter handles only its own descriptor subtype.
	     */
	    public boolean canConvert(Class aClazz) {
	        return(SchemaRevisionResourcesDescriptor.class.equals(aClazz));
	    }
		protected ResourcesDescriptor createInstance() {
			return(new SchemaRevisionResourcesDescriptor());
		}
	}
	private static class LibraryRevisionResourcesDescriptorConverter extends ResourcesDescriptorConverter {
	    /**
	     * Exact class match, so this converter handles only library-revision descriptors.
	     */
	    public boolean canConvert(Class aClazz) {
	        return(LibraryRevisionResourcesDescriptor.class.equals(aClazz));
	    }
		protected ResourcesDescriptor createInstance() {
			return(new LibraryRevisionResourcesDescriptor());
		}
	}

}
