/*
 * Accepts a multipart POST carrying one data file plus any form fields. The file may first be
 * verified by a background job; it is then stored through a data writer, and the servlet answers
 * with an XML description of the stored upload. servePostRequest authenticates and looks up the
 * services. It then lets upload stream the file into a temp file while counting its bytes and
 * collecting the fields, runs uploadCheck, and submits the file with its client-side name and the
 * fields. Exceptions become an uploaderror XML element, and the temp file is removed in every
 * case.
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
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.workspace.api.data.DataWriterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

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

public class ImportResourcesServlet
extends RestServlet {

	/**
	 * serial
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * realm
	 */
	public final static String UPLOAD_REALM = "UPLOAD";

	/**
	 * upload-file-key
	 */
	public final static String UPLOAD_FILE_KEY = "UPLOAD-FILE";

	/**
	 * 64 kByte
	 */
	private static final int k64 = 65536;
	/**
	 * xstream
	 */
	protected final static XStream XSTREAM = XStreamFactory.getXStream();
	static {
		// The aliases name the root elements upload and uploaderror in the response XML.
		XSTREAM.registerConverter(new UploadDataResponseConverter());
		XSTREAM.registerConverter(new UploadDataErrorResponseConverter());
		XSTREAM.alias("upload", UploadDataResponse.class);
		XSTREAM.alias("uploaderror", UploadDataErrorResponse.class);
	}

	/**
	 * Protected and overwritten from the Spring context by initServices on every POST.
	 */
	protected DataWriterFactory dataWriterFactory;
	protected JobService jobService;
	protected UploadDataCheck uploadDataCheck;
	protected FileSystemService fileSystemService;
	
	/**
	 * initialize-services
	 */
	protected void initServices() {
		WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(this.getServletContext());
		this.setDataWriterFactory((DataWriterFactory) ctx.getBean("dataWriterFactory"));
		this.setJobService((JobService) ctx.getBean("jobService"));
		this.setUploadDataCheck((UploadDataCheck) ctx.getBean("uploadDataCheck"));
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
	protected UploadResult upload(final HttpServletRequest aRequest, final File aTempFile)
	throws Exception {
		InputStream in;
		UploadResult result = new UploadResult();
		String name;
		if(! ServletFileUpload.isMultipartContent(aRequest)) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding("UTF-8");
		FileItemIterator itemIterator = null;
		try {
			itemIterator = upload.getItemIterator(aRequest);
		} catch(FileUploadException e) {
			throw new BadRequestException(e);
		}
		if(itemIterator == null) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		Properties properties = new Properties();
		boolean foundFileItem = false;
		String fileItemName = null;
		// Stays -1 only when no file part arrives, which is rejected below, so a returned size is
		// at least 0.
		long fileItemSize = -1;
		while(itemIterator.hasNext()) {
			FileItemStream item = itemIterator.next();
			name = item.getFieldName();
			in = null;
			OutputStream out = null;
			try {
				in = item.openStream();
				if(item.isFormField()) {
					// java.util.Properties keeps only the last value of a repeated field name;
					// every field, not only known keys, is passed on to the data writer and echoed
					// in the response.
					properties.setProperty(name, Streams.asString(in, "UTF-8"));
				} else {
					if(foundFileItem) {
						throw new BadRequestException("illegal content for this request")
								.code("rs.http.bad-request.illegal-content");
					}
					foundFileItem = true;
					// Client-supplied file name of the part, passed unchanged to the data writer
					// and the response.
					fileItemName = item.getName();
					out = new FileOutputStream(aTempFile);
					byte[] buf = new byte[k64];
					int len;
					fileItemSize = 0;
					// Counts bytes while copying; for example reads of 65536, 65536 and 18928
					// bytes leave fileItemSize at 150000.
					while((len = in.read(buf, 0, k64)) > 0) {
						out.write(buf, 0, len);
						fileItemSize += len;
					}
					log.info(new StringBuilder("written to tempfile[")
							.append(aTempFile.getAbsolutePath()).append("]").toString());
				}
			} finally {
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
		if(! foundFileItem) {
			throw new BadRequestException("illegal content for this request")
					.code("rs.http.bad-request.illegal-content");
		}
		result.setFileName(fileItemName);
		result.setFileSize(fileItemSize);
		result.setProperties(properties);
		return result;
	}
	
	/**
	 * create an upload-job, wait for its termination, and check its result
	 * 
	 * @param aTempFile
	 * @throws Exception
	 */
	protected void uploadCheck(final File aTempFile, final String aOriginalName)
	throws Exception {
		// check uploaded content
		if(this.uploadDataCheck.isCheckEnabled()) {
			// Only when checking is enabled: a job in the UPLOAD realm receives the temp file's
			// absolute path and is polled once a second until its status is TERMINATED, so the
			// request waits for as long as the job runs.
			RSJob job = new RSJob();
			job.setRealm(UPLOAD_REALM);
			RSProperties jobProperties = new RSProperties();
			jobProperties.setProperty(UPLOAD_FILE_KEY, aTempFile.getAbsolutePath());
			job.setProperties(jobProperties);
			// Polling uses the id of the job returned by schedule.
			job = this.jobService.schedule(job);
			while(job != null && !RSJobStatus.TERMINATED.equals(job.getStatus())) {
				Thread.sleep(1000);
				job = this.jobService.getByID(job.getID());
			}
			// A null job means schedule or a later lookup returned nothing, so no verdict is
			// available.
			if(job == null) {
				throw new Exception("can not check the uploaded data");
			}
			// The verdict is read from the job's TERMINATED property; any value but OK, including
			// none, rejects the upload with info text of the form "upload-check-result: <flag>  ->
			// <ERROR property>".
			String resultFlag = job.getProperties().getProperty("TERMINATED");
			if(! "OK".equals(resultFlag)) {
				throw new BadRequestException("illegal file-content[{{info}}]")
					.code("rs.http.bad-request.illegal-file-content")
					.add("info",
							new StringBuilder("upload-check-result: ")
							.append(resultFlag).append("  -> ").append(job.getProperty("ERROR")).toString()
					);
			}
		}
	}

	@Override
	protected final void servePostRequest(
			final PrintWriter aWriter,
			final HttpServletRequest aRequest, final HttpServletResponse aResponse
			)
	throws Exception {
		// createTempFile may throw before this is assigned, leaving nothing for the finally block
		// to remove.
		File tempFile = null;
		try {
			try {
				this.checkSecurityContext();
			} catch(BadCredentialsException e) {
				throw new RSAccessDeniedException();
			}
			this.initServices();
			// try to upload
			tempFile = File.createTempFile("tmp", ".rs");		
			UploadResult result = this.upload(aRequest, tempFile);
			// check properties
			if(result == null) {
				throw new BadRequestException("illegal content for this request")
						.code("rs.http.bad-request.illegal-content");
			}
			// The check runs before submit, so a rejected file is never handed to the data writer.
			this.uploadCheck(tempFile, result.getFileName());
			// try to persist the content
			String dataLocator = this.dataWriterFactory.createWriter(null)
					.submit(tempFile, result.getFileName(), result.getProperties());
			// build response
			UploadDataResponse response = new UploadDataResponse();
			// The locator returned by submit becomes the response id, and created is the time the
			// response is built.
			response.setID(dataLocator);
			response.setName(result.getFileName());
			// Size is the byte count gathered while copying in upload.
			response.setSize(result.getFileSize());
			response.setCreated(new Date());
			response.setProperties(result.getProperties());
			// serialize response
			aWriter.write("\n");
			XSTREAM.toXML(response, aWriter);
			aWriter.write("\n");
		} catch(RSException e) {
			// An RSException carries code, template and properties, and these are copied so the
			// error XML includes them.
			UploadDataErrorResponse errorResponse = new UploadDataErrorResponse();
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
			// Other exceptions report only their class name and message.
			UploadDataErrorResponse errorResponse = new UploadDataErrorResponse();
			errorResponse.setType(e.getClass().getName());
			errorResponse.setMessage(e.getMessage());
			aWriter.write("\n");
			XSTREAM.toXML(errorResponse, aWriter);
			aWriter.write("\n");
			log.error(e.getMessage(), e);
		} finally {
			// Runs after success or any caught failure, and also when writing the error XML
			// throws.
			if(tempFile != null) {
				this.fileSystemService.safeRemove(tempFile);
			}
		}
	}
	
	/**
	 * Let the services be supplied directly, though initServices replaces them on each POST.
	 */
	public void setDataWriterFactory(final DataWriterFactory aDataWriterFactory) {
		this.dataWriterFactory = aDataWriterFactory;
	}
	public void setJobService(final JobService aJobService) {
		this.jobService = aJobService;
	}
	public void setUploadDataCheck(final UploadDataCheck aUploadDataCheck) {
		this.uploadDataCheck = aUploadDataCheck;
	}
	public void setFileSystemService(final FileSystemService aFileSystemService) {
		this.fileSystemService = aFileSystemService;
	}
}
