/*
 * Downloads a txform revision's import data over HTTP as a zip into a temporary directory under
 * workDir and unpacks it into a destination directory. fetchTXFormRevisionData creates the
 * directory, has getTXFormRevisionData stream the response body into temp.zip, rejects a missing
 * or empty file, unzips with ZipUtil, and removes the temporary files whatever the outcome. An
 * InterruptController can stop both the download and the unzip. workDir, fileSystemService and url
 * are set through the setters before fetching.
 */
package de.welreren.rs.client.txform;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.client.AbstractClientService;
import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.fs.FileSystemService;
import de.welreren.rs.core.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class TXFormRevisionDataClient extends AbstractClientService {
	/**
	 * 64K - buffer-size
	 */
	private static final int k64 = 65536;
	
	/**
	 * This is used when the caller passes no controller, so the unzip step always gets a non-null
	 * controller that never interrupts.
	 */
	private static InterruptController DEFAULT_CONTROLLER = new InterruptController() {
		@Override
		public boolean isInterrupted() {
			return false;
		}
	};

	
	private String workDir;
	private FileSystemService fileSystemService;
	private String url;

	private void getTXFormRevisionData(String aTXFormRevisionID, File aDestinationFile, InterruptController aInterruptController) throws Exception {		
		GetMethod fileGet = new GetMethod(url + "?" + "txform-revision" + "=" + aTXFormRevisionID + "&" + "import-data" + "=true");
        InputStream in = null;
        OutputStream out = null;
        try {
        	HttpClient client = new HttpClient();
        	
        	SecurityContext ctx = SecurityContextHolder.getContext();
        	Authentication auth = ctx.getAuthentication();
        	// When the current thread holds an RSAuthenticationToken with a non-null token, that
        	// token is forwarded in the rs-token header; otherwise the request goes out without
        	// it.
        	if(auth instanceof RSAuthenticationToken) {
        		RSAuthenticationToken token = (RSAuthenticationToken)auth;
        		if(token.getToken() != null) fileGet.setRequestHeader("rs-token", token.getToken());
        	}
        	
        	client.getHttpConnectionManager().getParams().setConnectionTimeout(20000);
        	
        	int status = client.executeMethod(fileGet);
        	String statusText = HttpStatus.getStatusText(status);
        	// Any status from 400 up fails before the destination file is opened; for example, 404
        	// yields "(404) Not Found".
        	if(status >= 400) throw new Exception("data download failed for txform-revision[" + aTXFormRevisionID + "] -> (" + status + ") " + statusText);

        	in = fileGet.getResponseBodyAsStream();
        	out = new FileOutputStream(aDestinationFile);
            final byte[] buf = new byte[k64];
            int cnt = 0;
            int len;
            while( (len = in.read(buf, 0, k64)) > 0) {        	
            	// The controller may be null here because the caller passes on the raw argument.
            	// The flag is polled only on every tenth read (the 1st, 11th, 21st, and so on, or
            	// at most every 640 KB), and a hit stops the loop without writing the current
            	// buffer.
            	if(cnt++ % 10 == 0 && aInterruptController != null && aInterruptController.isInterrupted()) break;
        		out.write(buf, 0, len);
            }
            // The flag is checked again after the loop, so an interrupt becomes an exception
            // instead of a truncated file that passes as a finished download.
            if(aInterruptController != null && aInterruptController.isInterrupted()) throw new RuntimeException("interrupted download");
        }finally {
            // Each cleanup step is guarded on its own, so a failure in one does not skip the
            // others.
            try{fileGet.releaseConnection();}catch(Throwable e){}
            if(out != null) try{out.close();}catch(Throwable e){}
            if(in != null) try{in.close();}catch(Throwable e){}
        }		
	}
	
	public void fetchTXFormRevisionData(String aDestination, String aTXFormRevisionID, InterruptController aController) throws RSException {
		InterruptController controller = aController != null ? aController : DEFAULT_CONTROLLER;
		File tempDir = null;
		File tempDirFile = null;
		File tempDirZipFile = null;
		try{
			File destination = new File(aDestination);

			// The temp file only supplies a unique name for the directory inside workDir; it is
			// removed in finally along with the directory.
			tempDirFile = File.createTempFile("tempdir", "");
			tempDir = new File(workDir, tempDirFile.getName());
			tempDir.mkdirs();

			tempDirZipFile = new File(tempDir, "temp.zip");
			
			////
			//// download zip
			////
			getTXFormRevisionData(aTXFormRevisionID, tempDirZipFile, aController);
			
			// This catches a reply that succeeded but wrote no bytes.
			if(!tempDirZipFile.exists() || tempDirZipFile.length() == 0) throw new Exception("download to temp-file[" + tempDirZipFile.getAbsolutePath() + "] failed");
			
			////
			//// unzip local
			////
			ZipUtil.unzip(tempDirZipFile, destination, controller);
		}catch(Exception e){
			// Every failure, an interrupt included, reaches the caller as an RSException that
			// keeps the cause.
			throw new RSException(e.getMessage(), e);
		}finally{
			fileSystemService.safeRemove(tempDir);
			fileSystemService.safeRemove(tempDirFile);
			fileSystemService.safeRemove(tempDirZipFile);
		}
	}
	
	public void setWorkDir(String aWorkDir) {
		workDir = aWorkDir;
	}

	public void setFileSystemService(FileSystemService aFileSystemService) {
		this.fileSystemService = aFileSystemService;
	}

	public void setUrl(String aUrl) {
		url = aUrl;
	}
}
