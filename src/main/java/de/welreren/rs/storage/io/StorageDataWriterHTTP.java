/*
 * Pushes an item's data to a remote URL as a multipart POST on a background thread, and reports
 * progress through the item's transfer status. writeData sets TRANSFER_ACTIVE and starts a thread
 * that reinstalls the caller's Authentication and posts through doTransfer. The thread then sets
 * TRANSFER_COMPLETE or TRANSFER_ERROR, so the call returns before the upload ends. The stream
 * overload first spools the stream to a temp file, which the thread deletes. storageService, item,
 * url and connectionTimeout must be set before use.
 */
package de.welreren.rs.storage.io;

import de.welreren.rs.core.util.FileUtil;
import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.http.StorageDataWriterServlet;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HTTP storage-receiver implementation. The HTTP-connection is handled with
 * the apache commons-httpclient components.<br>
 * <br>
 */
public class StorageDataWriterHTTP implements StorageDataWriter {

	private Log log = LogFactory.getLog(getClass());

	private static final String MIME_TYPE = "application/octet-stream";
	private static final int K_64 = 65536;

	private StorageService storageService;
	private StorageItem item;
	private String url;
	private int connectionTimeout;

	/**
	 * The background thread reads this volatile flag only while spooling and just before the POST
	 * is executed, so an upload already in progress is not stopped.
	 */
	private volatile boolean interrupt = false;

	public void start() throws Exception {
		log.info("started");
	}

	public void stop() throws Exception {
		log.info("stopped");
	}

	public void interrupt() throws RSStorageException {
		interrupt = true;
	}

	public void writeData(final File aFile) throws RSStorageException {
		writeData(aFile, false);
	}

	private void writeData(final File aFile, final boolean aDeleteAfter) throws RSStorageException {
		if (aFile == null) {
			throw new RSStorageException("illegal null-file");
		}
		try {
			// With the default thread-local holder strategy, the new thread would not see this
			// Authentication, so it is captured here and set again inside run.
			SecurityContext ctx = SecurityContextHolder.getContext();
			final Authentication auth = ctx.getAuthentication();
			// marked active before the transfer runs asynchronously
			storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ACTIVE, null);
			Thread t = new Thread(new Runnable() {
				public void run() {
					// Failures inside the thread never reach the caller; they are logged and
					// turned into TRANSFER_ERROR.
					try {
						SecurityContextHolder.getContext().setAuthentication(auth);
						String token = null;
						// The token is the string form of the credentials, or null when there is
						// no Authentication or it has no credentials.
						if (auth != null && auth.getCredentials() != null) {
							token = auth.getCredentials().toString();
						}
						doTransfer(aFile, token);
						storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_COMPLETE, null);
					}
					catch (Exception e) {
						log.error(e.getMessage(), e);
						try {
							storageService.setTransferStatus(item.getID(), StorageItemStatus.TRANSFER_ERROR, null);
						}
						catch (Exception e1) {
							log.error(e1.getMessage(), e1);
						}
					}
					finally {
						// aDeleteAfter is true only for the temp file spooled by the stream
						// overload; a file passed by the caller is left alone.
						if (aDeleteAfter) {
							FileUtil.deleteSilently(aFile);
						}
					}
				}
			});
			t.setName("storage-data-writer@"+t.hashCode());
			t.start();
		}
		catch (RSStorageException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RSStorageException(e.getMessage(), e);
		}
	}

	private void doTransfer(File aFile, String aSecurityToken) throws Exception {
		// The item ID travels as the "item" query parameter that StorageDataWriterServlet reads;
		// for example, url U and ID 42 give U?item=42.
		PostMethod filePost = new PostMethod(url+"?"+StorageDataWriterServlet.STORAGE_ITEM_KEY+"="+item.getID());
		try {
			// prepare http post request
			FilePart filePart = new FilePart(aFile.getName(), aFile, MIME_TYPE, null);
			Part[] parts = {filePart};
			filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));

			filePost.addRequestHeader("rs-token", aSecurityToken);

			HttpClient client = new HttpClient();
			// The timeout limits only connection setup and is given in milliseconds.
			client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);

			if (interrupt) {
				throw new RuntimeException("transfer interrupted");
			}

			// execute
			int status= client.executeMethod(filePost);

			String statusText = HttpStatus.getStatusText(status);
			
			// Only statuses of 400 and above count as failure. For example, the servlet's 400 for
			// an item not in TRANSFER_ACTIVE raises here, which leads to TRANSFER_ERROR.
			if (status >= HttpStatus.SC_BAD_REQUEST) {
				throw new Exception("Upload failed, response=("+status+") "+statusText);
			}
		}
		finally {
			// The connection is released whether the POST succeeded, failed or was never executed.
			try {filePost.releaseConnection();} catch (Throwable t) {}
		}
	}

	public void writeData(InputStream aInStream) throws RSStorageException {
		File tmpFile = null;
		try {
			tmpFile = File.createTempFile("temp", "");
			OutputStream out = null;
			try {
				out = new FileOutputStream(tmpFile, false);
				byte[] buf = new byte[K_64];
				int len;
				while ((len = aInStream.read(buf)) > 0 && !interrupt) {
					out.write(buf, 0, len);
				}
			}
			finally {
				try {if (aInStream != null) {aInStream.close();}} catch (Throwable t) {}
				try {if (out != null) {out.close();}} catch (Throwable t) {}
			}
			// On an interrupt, tmpFile is still non-null, so the finally block below deletes the
			// partial spool.
			if (interrupt) {
				throw new RuntimeException("transfer interrupted");
			}
			writeData(tmpFile, true);
			// the transfer thread now owns the temp file and deletes it when done
			tmpFile = null;
		}
		catch (RSStorageException e) {
			throw e;
		}
		catch (Exception e) {
			throw new RSStorageException(e.getMessage(), e);
		}
		finally {
			FileUtil.deleteSilently(tmpFile);
		}
	}

	public void setStorageService(StorageService aStorageService) {
		storageService = aStorageService;
	}

	public void setItem(StorageItem aItem) {
		item = aItem;
	}

	public void setUrl(String aUrl) {
		url = aUrl;
	}

	public void setConnectionTimeout(int aConnectionTimeout) {
		connectionTimeout = aConnectionTimeout;
	}

}
