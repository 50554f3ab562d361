/*
 * HTTP invoker request executor that forwards the caller's session token on remote calls. Each
 * POST gets an "rs-token" header holding the credentials of the current RSAuthenticationToken,
 * when one is in the security context. start optionally boots an SSL environment from the
 * configured trust store, protocols and validation flag. It then applies the connection timeout to
 * the HTTP client, and it must run before requests for these settings to take effect. The string
 * setters ignore blank values, leaving earlier values or defaults in place.
 */
package de.welreren.rs.auth.service.security;

import de.welreren.rs.auth.api.security.RSAuthenticationToken;
import de.welreren.rs.core.ssl.SSLEnvironmentBooter;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.methods.PostMethod;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * rs-token security extension
 */
public class RSSecureCommonsRequestExecutor extends CommonsHttpInvokerRequestExecutor {

    /**
     * Name of the request header under which the token credentials are sent.
     */
    public static final String PROPERTY = "rs-token";

    private boolean initSSLEnvironment;
    private boolean sslValidation = true;
    private String sslTrustStoreFilename;
    private String sslTrustStorePassword;
    private String sslProtocols = "TLSv1.2";
    /**
     * Applied in start. The default of 0 is passed as is, and Commons HttpClient treats 0 as no
     * timeout.
     */
    private int connectionTimeout;

    public void start () throws Exception {
        if (initSSLEnvironment) {
            try {
                SSLEnvironmentBooter booter = new SSLEnvironmentBooter()
                    .withValidation(sslValidation)
                    .withTrustStorePassword(sslTrustStorePassword)
                    .withCustomProtocols(sslProtocols);

                // The trust store file is handed to the booter only when a filename has been
                // configured.
                booter = sslTrustStoreFilename != null ? booter.withTrustStoreFile(new File(sslTrustStoreFilename)) : booter;

                booter.boot();
            
            } catch (final Exception e) {
                // Any SSL setup failure aborts start with an unchecked exception.
                throw new RuntimeException("can't boot ssl-environment", e);
            }
        }

        // Runs whether or not SSL was booted, so the timeout always applies once start has been
        // called.
        getHttpClient().getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
    }

    public void stop () throws Exception {}


    /**
     * add the rs-token of the current authentication as request header
     */
    protected PostMethod createPostMethod (final HttpInvokerClientConfiguration config) throws IOException {
        final PostMethod m = super.createPostMethod(config);

        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous or other authentication types add no header, and the request goes out without
        // a token.
        if (authentication instanceof RSAuthenticationToken) {
            m.addRequestHeader(PROPERTY, ((RSAuthenticationToken) authentication).getCredentials().toString());
        }

        return m;
    }

    public void setInitSSLEnvironment (final boolean aInitSSLEnvironment) {
        initSSLEnvironment = aInitSSLEnvironment;
    }

    public void setSslValidation (final boolean aSslValidation) {
        sslValidation = aSslValidation;
    }
    
    public void setSslTrustStoreFilename (final String aSslTrustStoreFilename) {
        // Blank input is ignored. For example, "  " trims to length 0 and leaves the previous
        // value.
        if (aSslTrustStoreFilename.trim().length() > 0) {
            sslTrustStoreFilename = aSslTrustStoreFilename;
        }
    }

    public void setSslTrustStorePassword (final String aSslTrustStorePassword) {
        if (aSslTrustStorePassword.trim().length() > 0) {
            sslTrustStorePassword = aSslTrustStorePassword;
        }
    }

    public void setSslProtocols (final String aSslProtocols) {
        if (aSslProtocols.trim().length() > 0) {
            // A blank value keeps the default protocol list "TLSv1.2".
            sslProtocols = aSslProtocols;
        }
    }
    
    public void setConnectionTimeout (final int aConnectionTimeout) {
        connectionTimeout = aConnectionTimeout;
    }
    
}
