/*
 * Sends HTTP invoker calls as Commons HttpClient POST requests, adding the caller's session token
 * as an OMSSecurityToken header when the current security context holds a
 * SessionTokenAuthentication. The setters collect SSL options, and start, when enabled, builds an
 * SSLEnvironmentBooter from them and boots it, so the setters must run before start.
 */
package com.welreren.oms.invoker.auth;

import com.welreren.oms.ssl.SSLEnvironmentBooter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecureCommonsRequestExecutor extends CommonsHttpInvokerRequestExecutor {

    /**
     * False by default, so start does nothing unless this is switched on.
     */
    private boolean initSSLEnvironment;

    private boolean sslValidation = true;

    private String sslTrustStoreFilename;

    private String sslTrustStorePassword;

    private String sslProtocols = "TLSv1.2";

    public void start() throws Exception {
        if (initSSLEnvironment) {
            try {
                SSLEnvironmentBooter booter = new SSLEnvironmentBooter()
                        .withValidation(sslValidation)
                        .withTrustStorePassword(sslTrustStorePassword)
                        .withCustomProtocols(sslProtocols);
                // The trust store file is passed on only when a non-blank name was set; otherwise
                // withTrustStoreFile is not called.
                booter = (sslTrustStoreFilename != null) ? booter.withTrustStoreFile(new File(sslTrustStoreFilename)) : booter;
                booter.boot();
            } catch (Exception e) {
                // Any failure while building or booting is rethrown unchecked, with the cause
                // kept.
                throw new RuntimeException("can't boot ssl-environment",e);
            }
        }
    }

    public void stop() throws Exception {
    }

    public void setInitSSLEnvironment(boolean aInitSSLEnvironment) {
        initSSLEnvironment = aInitSSLEnvironment;
    }

    public void setSslValidation(boolean aSslValidation) {
        sslValidation = aSslValidation;
    }

    public void setSslTrustStoreFilename(String aSslTrustStoreFilename) {
        // Blank or whitespace-only names are ignored and the previous value stays; a null argument
        // throws NullPointerException from trim.
        if (aSslTrustStoreFilename.trim().length() > 0) {
            sslTrustStoreFilename = aSslTrustStoreFilename;
        }
    }

    public void setSslTrustStorePassword(String aSslTrustStorePassword) {
        if (aSslTrustStorePassword.trim().length() > 0) {
            sslTrustStorePassword = aSslTrustStorePassword;
        }
    }

    public void setSslProtocols(String aSslProtocols) {
        // A blank value keeps the TLSv1.2 default or an earlier non-blank setting.
        if (aSslProtocols.trim().length() > 0) {
            sslProtocols = aSslProtocols;
        }
    }

    @Override
    protected PostMethod createPostMethod(HttpInvokerClientConfiguration config) throws IOException {
        PostMethod postMethod = super.createPostMethod(config);

        // The authentication is read from the calling thread's SecurityContextHolder, so the token
        // must be stored there before the remote call; no authentication, or one of another type,
        // adds no header.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof SessionTokenAuthentication) {
            postMethod.addRequestHeader("OMSSecurityToken", authentication.getCredentials().toString());
        }

        return postMethod;
    }

}
