/*
 * Downloads the data of one production bundle over HTTP GET into a local file. The request goes to
 * the url set through setUrl and carries the caller's token from the Spring security context when
 * there is one. An error status fails the download; otherwise the body is copied in 64 KiB chunks
 * until the stream ends or an interrupt is seen.
 */
package de.welreren.rs.client.production;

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

public class DownloadDataProductionBundleServletClient {

    private static final int BUFFER_SIZE = 64 * 1024;

    private String url;

    public void getProductionBundleData(String aBundle, File aDestinationFile, InterruptController aInterruptController) throws Exception {
        GetMethod fileGet = new GetMethod(url + "?" + "productionbundle" + "=" + aBundle);
        InputStream in = null;
        OutputStream out = null;
        try {
            HttpClient client = new HttpClient();

            SecurityContext ctx = SecurityContextHolder.getContext();
            Authentication auth = ctx.getAuthentication();
            // The rs-token header is added only for an RSAuthenticationToken whose token is
            // non-null.
            if (auth instanceof RSAuthenticationToken) {
                RSAuthenticationToken token = (RSAuthenticationToken) auth;
                if (token.getToken() != null) {
                    fileGet.setRequestHeader("rs-token", token.getToken());
                }
            }

            client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
            int status = client.executeMethod(fileGet);
            String statusText = HttpStatus.getStatusText( status );
            // Codes from 400 up fail; lower codes go on to the copy.
            if (status >= 400) {
                throw new Exception("data download failed for bundle[" + aBundle + "] -> (" + status + ") " + statusText);
            }
            in = fileGet.getResponseBodyAsStream();
            out = new FileOutputStream(aDestinationFile);

            byte buf[] = new byte[BUFFER_SIZE];
            int len, cnt = 0;
            while( (len = in.read(buf,0,BUFFER_SIZE)) > 0 ) {
                // only check for an interrupt on every 10th buffer
                if( cnt++ % 10 == 0 ) {
                    if( aInterruptController != null && aInterruptController.isInterrupted() )
                        break;
                }
                out.write(buf, 0, len);
            }
            // Repeated after the loop so an interrupt ends in an exception, not a normal return,
            // whether it broke the loop or came after the last read.
            if( aInterruptController != null && aInterruptController.isInterrupted() )
                throw new RuntimeException("interrupted download");
        } finally {
            // Each cleanup step swallows its own failure so the others still run and an exception
            // from the try block is not replaced.
            try {fileGet.releaseConnection();} catch (Throwable e) {}
            if(out != null) try { out.close(); } catch (Throwable e) {}
            if(in != null) try {in.close(); } catch (Throwable e) {}
        }
    }

    public void setUrl(String aUrl) {
        this.url = aUrl;
    }

}
