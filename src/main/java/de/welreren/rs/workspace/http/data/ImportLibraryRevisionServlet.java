/*
 * Accepts a multipart POST holding one library file plus the form fields library and version,
 * imports that file as a library revision, stores it and answers with the stored revision's id,
 * version and descriptor as XML. servePostRequest checks credentials and looks up the services
 * from the Spring context. It then has upload stream the file part into a temp file, hands that
 * file to an importer chosen by the factory and persists the result through the secured revision
 * service. Exceptions are written as an error XML element instead of being rethrown, and the temp
 * file is removed afterwards in every case.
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
import de.welreren.rs.workspace.api.library.LibraryRevisionService;
import de.welreren.rs.workspace.api.library.RSLibraryContent;
import de.welreren.rs.workspace.service.io.library.LibraryRevisionImporter;
import de.welreren.rs.workspace.service.io.library.LibraryRevisionImporterFactory;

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

public class ImportLibraryRevisionServlet
extends RestServlet {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * library
	 */
	public final static String LIBRARY_KEY = "library";

	/**
	 * version
	 */
	public final static String VERSION_KEY = "version";
	
	/**
	 * 64 kByte
	 */
	private static final int k64 = 65536;
	/**
	 * xstream
	 */
	protected final static XStream XSTREAM = XStreamFactory.getXStream();
	static {
		// Runs once when the class is loaded; the aliases name the root elements library-revision
		// and error in the response XML.
		XSTREAM.registerConverter(new LibraryImportResponseConverter());
		XSTREAM.registerConverter(new ImportErrorResponseConverter());
		XSTREAM.alias("library-revision", ImportResponse.class);
		XSTREAM.alias("error", ImportErrorResponse.class);
	}

	private LibraryRevisionService libraryRevisionService;
	private LibraryRevisionImporterFactory libraryRevisionImporterFactory;
	private FileSystemService fileSystemService;
	
	/**
	 * initialize-services
	 */
	protected void initServices() {
		// Called at the start of every POST, so these lookups overwrite anything passed to the
		// setters below.
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		this.setLibraryRevisionService((LibraryRevisionService) ctx.getBean("libraryRevisionServiceSecured"));
		this.setLibraryRevisionImporterFactory((LibraryRevisionImporterFactory) ctx.getBean("libraryRevisionImporterFactory"));
		this.setFileSystemService((FileSystemService) ctx.getBean("fileSystemService"));
	}
	
	
	/**
	 * Upload
	 * 
	 * @param aRequest
	 * @param aTempFile
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	protected RSProperties upload(final HttpServletRequest aRequest, final File aTempFile)
	throws Exception {
		InputStream in;
		String name;
		if(! ServletFileUpload.isMultipartContent(aRequest)) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		// The streaming item iterator reads parts in request order straight from the body, so each
		// part's stream is consumed and closed before moving to the next one.
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8");
		FileItemIterator itemIterator = null;
		try {
			itemIterator = upload.getItemIterator(aRequest);
		} catch(FileUploadException e) {
			// A malformed multipart body is reported as a bad request wrapping the parse failure.
			throw new BadRequestException(e);
		}
		if(itemIterator == null) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		RSProperties properties = new RSProperties();
		boolean foundFileItem = false;
		while(itemIterator.hasNext()) {
			FileItemStream item = itemIterator.next();
			name = item.getFieldName();
			in = null;
			OutputStream out = null;
			try {
				in = item.openStream();
				if(item.isFormField()) {
					// Form fields are read completely as UTF-8 text; library and version are taken
					// from here by servePostRequest.
					properties.setProperty(name, Streams.asString(in, "UTF-8"));
				} else {
					// Only one file part is allowed; a second one fails the request even though
					// the first was already written to the temp file.
					if(foundFileItem) {
						throw new BadRequestException("illegal content for this request")
								.code("rs.http.bad-request.illegal-content");
					}
					foundFileItem = true;
					out = new FileOutputStream(aTempFile);
					byte[] buf = new byte[k64];
					int len;
					// Copies in 64 KiB chunks until read returns 0 or -1, replacing any earlier
					// content of the temp file.
					while((len = in.read(buf, 0, k64)) > 0) {
						out.write(buf, 0, len);
					}
					log.info(new StringBuilder("written to tempfile[")
							.append(aTempFile.getAbsolutePath()).append("]").toString());
				}
			} finally {
				// Close failures are ignored so they cannot replace an exception thrown while
				// copying.
				if(out != null) {
					try {
						out.close();
					} catch(Throwable t) {}
				}
				if(in != null) {
					try {
						in.close();
					} catch(Throwable t) {}
				}
			}
		}
		// A request with form fields but no file part is rejected, so the importer never sees an
		// untouched temp file through this method.
		if(! foundFileItem) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		return properties;
	}

	@Override
	protected final void servePostRequest(
			final PrintWriter aWriter,
			final HttpServletRequest aRequest, final HttpServletResponse aResponse
			)
	throws Exception {
		// Stays null if createTempFile fails, and then nothing is removed in the finally block.
		File tempFile = null;
		try {
			try {
				// A BadCredentialsException from the security check is reported as access denied.
				this.checkSecurityContext();
			} catch(BadCredentialsException e) {
				throw new RSAccessDeniedException();
			}
			this.initServices();
			// try to upload
			tempFile = File.createTempFile("tmp", ".rs");		
			// upload fills tempFile with the file content and returns only the form fields.
			RSProperties properties = this.upload(aRequest, tempFile);
			// Both fields are required, but a missing one is detected only after the whole file
			// has been received.
			String library = properties.getProperty(LIBRARY_KEY);
			String version = properties.getProperty(VERSION_KEY);
			// check properties
			if(library == null) {
				throw new BadRequestException("missing library");
			}
			if(version == null) {
				throw new BadRequestException("missing version");
			}
			// The importer is picked for the uploaded file; the descriptor and version from the
			// form then overwrite whatever the importer put on the revision.
			LibraryRevisionImporter importer = this.libraryRevisionImporterFactory.getImporter(tempFile);
			RSRevision<RSLibraryContent> revision = importer.doImport();
			revision.setDescriptor(library);
			revision.setVersion(version);
			// try to persist
			revision = this.libraryRevisionService.create(revision);
			// build response
			ImportResponse response = new ImportResponse();
			// Uses the revision returned by create, so the id is the one assigned while
			// persisting.
			response.setID(revision.getID());
			response.setVersion(revision.getVersion());
			response.setDescriptor(revision.getDescriptor());
			// serialize response
			aWriter.write("\n");
			XSTREAM.toXML(response, aWriter);
			aWriter.write("\n");
		} catch(RSException e) {
			// An RSException carries code, template and properties, and these are copied so the
			// error XML includes them.
			ImportErrorResponse errorResponse = new ImportErrorResponse();
			errorResponse.setType(e.getClass().getName());
			errorResponse.setMessage(e.getMessage());
			errorResponse.setCode(e.getCode());
			errorResponse.setTemplate(e.getTemplate());
			errorResponse.setProperties(e.getProperties());
			aWriter.write("\n");
			XSTREAM.toXML(errorResponse, aWriter);
			aWriter.write("\n");
			log.error(e.getMessage(), e);
		} catch(Exception e) {
			// Any other exception reports only its class name and message; code and template stay
			// null and properties serialize as an empty set.
			ImportErrorResponse errorResponse = new ImportErrorResponse();
			errorResponse.setType(e.getClass().getName());
			errorResponse.setMessage(e.getMessage());
			aWriter.write("\n");
			XSTREAM.toXML(errorResponse, aWriter);
			aWriter.write("\n");
			log.error(e.getMessage(), e);
		} finally {
			// Runs after success or any caught failure, and also when writing the error XML itself
			// throws.
			if(tempFile != null) {
				this.fileSystemService.safeRemove(tempFile);
			}
		}
	}
	
	/**
	 * Lets the services be supplied without the application context, though initServices replaces
	 * them on each POST.
	 */
	public void setLibraryRevisionService(final LibraryRevisionService aLibraryRevisionService) {
		this.libraryRevisionService = aLibraryRevisionService;
	}
	public void setLibraryRevisionImporterFactory(final LibraryRevisionImporterFactory aLibraryRevisionImporterFactory) {
		this.libraryRevisionImporterFactory = aLibraryRevisionImporterFactory;
	}
	public void setFileSystemService(final FileSystemService aFileSystemService) {
		this.fileSystemService = aFileSystemService;
	}	
}
