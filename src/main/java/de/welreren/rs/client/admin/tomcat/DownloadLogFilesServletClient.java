/*
 * Downloads the body of an HTTP GET on the configured url into a local file in 64 KiB chunks. If
 * the current Spring Security authentication is an RSAuthenticationToken carrying a token, that
 * token is sent as the rs-token header. setUrl must be called before fetchLogFiles, and an
 * optional InterruptController can stop the copy.
 */
package de.welreren.rs.client.admin.tomcat;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.api.system.InterruptController;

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

public class DownloadLogFilesServletClient {

	private static final int BUFFER_SIZE = 65536;
    
    private String url;
    
    public void fetchLogFiles(File aDestinationFile, InterruptController aInterruptController) throws Exception {
        GetMethod fileGet = new GetMethod(url);
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpClient client = new HttpClient();
            SecurityContext ctx = SecurityContextHolder.getContext();
            Authentication auth = ctx.getAuthentication();
            if(auth instanceof RSAuthenticationToken) {
            	RSAuthenticationToken token = (RSAuthenticationToken)auth;
            	if (token.getToken() != null) fileGet.setRequestHeader("rs-token", token.getToken());
            }
            // Bounds only the connection setup, at 5000 ms; no read timeout is set here.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            int status = client.executeMethod(fileGet);
            String statusText = HttpStatus.getStatusText(status);
            // Statuses of 400 and above throw before the destination file is opened, so no file is
            // created for them.
            if(status >= 400) {
                throw new Exception ("data download failed -> ("+status+") "+statusText);
            }
            in = fileGet.getResponseBodyAsStream();
            out = new FileOutputStream(aDestinationFile);
            byte[] buf = new byte[BUFFER_SIZE];
            int len = 0;
            int cnt = 0;
            while((len = in.read(buf, 0, BUFFER_SIZE)) > 0) {
            	if(cnt++ % 10 == 0) { // check for interruption only every tenth chunk
            		if(aInterruptController != null && aInterruptController.isInterrupted()) break;
            	}
            	out.write(buf, 0, len);
            }
            // Turns an interruption into an exception; the partly written file is left in place.
            if(aInterruptController != null && aInterruptController.isInterrupted()) throw new RuntimeException("interrupted download");
 
        } finally {
            // Releases the connection and closes both streams even on failure; errors while
            // closing are swallowed so the original exception propagates.
            try {fileGet.releaseConnection();} catch(Throwable t) {}
            if(out != null) try {out.close();} catch(Throwable t) {}
            if(in != null) try {in.close();} catch(Throwable t) {}
        }
    }
        
    public void setUrl(String aUrl) {
        url = aUrl;
    }

}
