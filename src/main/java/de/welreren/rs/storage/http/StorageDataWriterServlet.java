/*
 * Accepts a multipart POST carrying one file for a storage item whose status is TRANSFER_ACTIVE,
 * optionally has the file checked by a job, and then stores it through a blocking writer.
 * servePostRequest fetches its collaborators from the Spring web application context on each
 * request and validates the "item" parameter. It then spools the single file part to a temp file,
 * polls the job service until the check job terminates, and copies the file into storage. Errors
 * become 401, 400 or 500 responses, and the finally block deletes the temp file whatever the
 * outcome.
 */
package de.welreren.rs.storage.http;

import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.http.BadRequestException;
import de.welreren.rs.core.http.RestServlet;
import de.welreren.rs.core.util.FileUtil;
import de.welreren.rs.job.api.RSJob;
import de.welreren.rs.job.api.RSJobStatus;
import de.welreren.rs.job.api.job.JobService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.io.StorageDataWriter;
import de.welreren.rs.storage.io.StorageDataWriterFactory;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.io.File;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Servlet handling the HTTP-transfer of incoming data.<br>
 * <br>
 */
public class StorageDataWriterServlet extends RestServlet {

	private static final long serialVersionUID = 1L;

	public static final String STORAGE_ITEM_KEY = "item";
	
	public static final String UPLOAD_REALM = "UPLOAD";
	public static final String UPLOAD_FILE_KEY = "UPLOAD-FILE";

	private StorageDataWriterFactory storageDataWriterFactory;
	private StorageService storageService;
	private JobService jobService;
	private StorageDataCheck storageDataCheck;

	/**
	 * Returns the first value stored under aKey, so a caller gets either a non-empty string or a
	 * BadRequestException (400) carrying aErrorMessage. A null map, a missing key, an empty array,
	 * and a null or empty first value all count as missing.
	 */
	protected String getParameter(Map aParameterMap, String aKey, String aErrorMessage) throws Exception {
		if (aParameterMap == null) {
			throw new BadRequestException(aErrorMessage);
		}
		String[] values = (String[]) aParameterMap.get(aKey);
		if ((values == null) || (values.length == 0)) {
			throw new BadRequestException(aErrorMessage);
		}
		String result = values[0];
		if ((result == null) || (result.length() == 0)) {
			throw new BadRequestException(aErrorMessage);
		}
		return result;
	}

	protected void servePostRequest(PrintWriter aWriter, HttpServletRequest aRequest, HttpServletResponse aResponse) throws Exception {
		File tempFile = null;
		try {
			// A BadCredentialsException raised during this check is answered with 401 by the first
			// catch below.
			checkSecurityContext();
			WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
			// The fields are overwritten from the context on every request through the setters, so
			// the bean names here must match the context configuration.
			setStorageDataWriterFactory((StorageDataWriterFactory) ctx.getBean("storageDataWriterBlockingFactory"));
			setStorageService((StorageService) ctx.getBean("storageService"));
			setJobService((JobService) ctx.getBean("jobService"));
			setStorageDataCheck((StorageDataCheck) ctx.getBean("storageDataCheck"));
			Map parameterMap = aRequest.getParameterMap();
			// The item parameter must appear exactly once; for example, "?item=a&item=b" yields an
			// array of length 2 and a 400. An empty value still passes and is looked up by ID.
			if ((parameterMap == null) || (parameterMap.get(STORAGE_ITEM_KEY) == null) ||
				(((String[]) parameterMap.get(STORAGE_ITEM_KEY)).length == 0)) {
				throw new BadRequestException("no storage-item-id");
			}
			if (((String[]) parameterMap.get(STORAGE_ITEM_KEY)).length > 1) {
				throw new BadRequestException("multiple production-bundle ids");
			}
			String storageItemID = ((String[]) parameterMap.get(STORAGE_ITEM_KEY))[0];
			StorageItem storageItem = storageService.getByID(storageItemID);
			if (storageItem == null) {
				throw new BadRequestException("unknown storage-item["+storageItemID+"]");
			}
			// Only items in TRANSFER_ACTIVE accept data; StorageDataWriterHTTP sets that status
			// before it posts here.
			if (!StorageItemStatus.TRANSFER_ACTIVE.equals(storageItem.getStatus())) {
				throw new BadRequestException("can not accept storage-item["+storageItemID+"] in status["+storageItem.getStatus()+"]");
			}
			if (ServletFileUpload.isMultipartContent(aRequest)) {
				FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				List<FileItem> items = null;
				try {
					items = upload.parseRequest(aRequest);
				}
				catch (FileUploadException e1) {
					throw new BadRequestException(e1);
				}
				if (items == null) {
					throw new BadRequestException("no files");
				}
				Iterator<FileItem> iter = items.iterator();
				FileItem item;
				// Form fields are skipped, and exactly one non-field part must arrive. A second
				// file part or none at all raises a plain Exception, which becomes a 500 rather
				// than a 400.
				boolean fileReceived = false;
				while (iter.hasNext()) {
					item = iter.next();
					if (!item.isFormField()) {
						if (fileReceived) {
							throw new Exception("only one file allowed in multipart content -> found more");
						}
						// tempFile is assigned before the write is attempted, so the finally block
						// removes it even when item.write fails.
						tempFile = File.createTempFile("tmp", ".rs");
						try {
							item.write(tempFile);
							fileReceived = true;
							log.info("written to tempfile["+tempFile.getAbsolutePath()+"]");
						}
						catch (Exception e) {
							throw new ServletException("cannot write to tempfile["+tempFile.getAbsolutePath()+"]", e);
						}
					}
				}
				if (!fileReceived) {
					throw new Exception("no file found in multipart content");
				}
				// The check job gets realm UPLOAD and the temp file path under UPLOAD-FILE. The
				// request thread re-reads the job once a second, with no upper bound, until it
				// reaches TERMINATED. A null job ends the loop and yields a 500. The job's
				// "TERMINATED" property must be exactly "OK".
				if (storageDataCheck.isCheckEnabled()) {
					RSJob job = new RSJob();
					job.setRealm(UPLOAD_REALM);
					RSProperties jobProperties = new RSProperties();
					jobProperties.setProperty(UPLOAD_FILE_KEY, tempFile.getAbsolutePath());
					job.setProperties(jobProperties);
					job = jobService.schedule(job);
					while ((job != null) && (!RSJobStatus.TERMINATED.equals(job.getStatus()))) {
						Thread.sleep(1000);
						job = jobService.getByID(job.getID());
					}
					if (job == null) {
						throw new Exception("can not check the uploaded data");
					}
					String resultFlag = job.getProperties().getProperty("TERMINATED");
					if (!"OK".equals(resultFlag)) {
						throw new Exception("upload-check-result: "+resultFlag+"  -> "+job.getProperty("ERROR"));
					}
				}
				// The copy into the item's bucket must finish here, before the finally block
				// deletes the temp file; the writer also records FILESIZE on the item.
				StorageDataWriter dataWriter = storageDataWriterFactory.getWriter(storageItem);
				dataWriter.writeData(tempFile);
				log.info("transferred file["+tempFile.getAbsolutePath()+"] for storage-item["+storageItem.getID()+"]");
				// The return skips the non-multipart rejection at the end of the try block.
				return;
			}
			throw new BadRequestException("no multipart content for this request");
		}
		catch (BadCredentialsException e) {
			aResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
			log.error(e.getMessage(), e);
		}
		catch (BadRequestException e) {
			aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			log.error(e.getMessage(), e);
		}
		catch (Exception e) {
			aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			log.error(e.getMessage(), e);
		}
		finally {
			// tempFile is still null when the request fails before a file part is written.
			FileUtil.deleteSilently(tempFile);
		}
	}

	public void setStorageDataWriterFactory(StorageDataWriterFactory aStorageDataWriterFactory) {
		storageDataWriterFactory = aStorageDataWriterFactory;
	}

	public void setStorageService(StorageService aStorageService) {
		storageService = aStorageService;
	}

	public void setJobService(JobService aJobService) {
		jobService = aJobService;
	}

	public void setStorageDataCheck(StorageDataCheck aStorageDataCheck) {
		storageDataCheck = aStorageDataCheck;
	}

}
