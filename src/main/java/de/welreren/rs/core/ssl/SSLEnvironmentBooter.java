/*
 * Builds one SSLContext from recorded settings and installs it process-wide for two HTTP stacks:
 * the commons-httpclient https protocol registration and the HttpsURLConnection defaults. The with
 * methods only record state; nothing takes effect until boot(), which reads validation, trust
 * store and protocols at that moment. With validation off, the context accepts every server chain
 * and the URLConnection hostname check accepts every host. With it on, the trust store file, if
 * set, goes to the jsslutils context factory. A protocol restriction becomes the enabled protocols
 * on each Apache socket and the https.protocols system property for URLConnection.
 */
package de.welreren.rs.core.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.jsslutils.extra.apachehttpclient.SslContextedSecureProtocolSocketFactory;
import org.jsslutils.sslcontext.X509SSLContextFactory;

/**
 * class to boot the SSL environment to be used by all HTTP connectivity components like Apache client or
 * JDK URLConnection
 *
 */
public class SSLEnvironmentBooter {
  /**
   * False by default, so a booter built without withValidation installs the accept-all trust
   * manager and hostname verifier.
   */
  private boolean validation;
  private File trustStoreFile;
  private String trustStorePassword;
  /**
   * Null means socket protocol defaults are left alone and https.protocols is not set.
   */
  private String[] customProtocols;
  
  /**
   * enabled or disabled validation of server certificates
   * 
   * @param aValidation
   *          <code>true</code> enable validation, <code>false</code> disable validation
   * @return itself
   */
  public SSLEnvironmentBooter withValidation(boolean aValidation) {
    validation = aValidation;
    return this;
  }
  
  /**
   * set the trust store to check server certificates against
   * 
   * @param aTrustStoreFile
   *          the trust store file
   * @return itself
   */
  public SSLEnvironmentBooter withTrustStoreFile(File aTrustStoreFile) {
    trustStoreFile = aTrustStoreFile;
    return this;
  }
  
  /**
   * set the password to be used to load the truststore
   * 
   * @param aTrustStorePassword
   *          the password to be used to load the truststore
   * @return itself
   */
  public SSLEnvironmentBooter withTrustStorePassword(String aTrustStorePassword) {
    trustStorePassword = aTrustStorePassword;
    return this;
  }

  /**
   * restricts the used ssl protocols
   * 
   * @param aCustomProtocols
   *          an array of allowed protocols, may be <code>null</code> to allow all
   */
  public SSLEnvironmentBooter withCustomProtocols(String[] aCustomProtocols) {
    customProtocols = aCustomProtocols;
    return this;
  }

  /**
   * restricts the used ssl protocols
   * 
   * @param aCustomProtocols
   *          an comma separated list of allowed protocols, may be <code>null</code> to allow all
   */
  public SSLEnvironmentBooter withCustomProtocols(String aCustomProtocols) {
    // The string " A , B" becomes {"A","B"}; a null or empty string gives null, meaning no
    // restriction.
    customProtocols = protocolsFromString(aCustomProtocols);
    return this;
  }

  /**
   * boot the SSL environment to be used by all HTTP connectivity components like Apache client or
   * JDK URLConnection
   * 
   * @throws Exception
   */
  public void boot() throws Exception {
    // The trust store is loaded only if a file was set; with no file, null goes to the context
    // factory.
    SSLContext sslContext = getSSLContext(validation, trustStoreFile == null ? null : getTrustStore(trustStoreFile, trustStorePassword));
    // Both stacks get the same SSLContext; the array form feeds the Apache socket factory and the
    // joined string feeds the system property.
    setupHTTPClient(sslContext, validation, customProtocols);
    setupURLConnection(sslContext, validation, protocolsToString(customProtocols));
  }

  private KeyStore getTrustStore(File aTrustStoreFile, String aPassword) throws Exception {
    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // The stream is closed in finally even when load fails, for example on a wrong password.
    FileInputStream instream = new FileInputStream(aTrustStoreFile);
    try {
      // Per KeyStore.load, a null password loads the store without an integrity check.
      trustStore.load(instream, aPassword == null ? null : aPassword.toCharArray());
    } finally {
      instream.close();
    }
    return trustStore;
  }

  private TrustManager getNoCheckTrustManager() {
    // Both check methods return without throwing, so every chain is accepted; getAcceptedIssuers
    // returns null.
    return new X509TrustManager() {
      public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      }

      public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      }

      public X509Certificate[] getAcceptedIssuers() {
        return null;
      }
    };
  }
  
  private ProtocolSocketFactory getProtocolSocketFactory(SSLContext aSSLContext, boolean aVerifyHost, final String[] aProtocols) {
    // With no restriction the plain jsslutils factory is used. Otherwise each of the four
    // createSocket overloads calls super and sets the enabled protocols on the returned SSLSocket.
    if (aProtocols == null) {
      return new SslContextedSecureProtocolSocketFactory(aSSLContext, false);
    }
    return new SslContextedSecureProtocolSocketFactory(aSSLContext, false) {
      @Override
      public Socket createSocket(String host, int port) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket) super.createSocket(host, port);
        // setEnabledProtocols throws IllegalArgumentException for an unsupported name, so a
        // misspelled protocol shows up on the first connection, not in boot().
        socket.setEnabledProtocols(aProtocols);
        return socket;
      }

      @Override
      public Socket createSocket(Socket aSocket, String host, int port, boolean autoclose) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket) super.createSocket(aSocket, host, port, autoclose);
        socket.setEnabledProtocols(aProtocols);
        return socket;
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress address, int clientport) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket) super.createSocket(host, port, address, clientport);
        socket.setEnabledProtocols(aProtocols);
        return socket;
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress address, int clientport, HttpConnectionParams params) throws UnknownHostException, IOException {
        SSLSocket socket = (SSLSocket) super.createSocket(host, port, address, clientport, params);
        socket.setEnabledProtocols(aProtocols);
        return socket;
      }
    };
  }

  private SSLContext getSSLContext(boolean aValidation, KeyStore aTrustStore) throws Exception {
    // No key store and an empty key password are passed; only the trust store argument varies
    // between calls.
    X509SSLContextFactory sslContextFactory = new X509SSLContextFactory(null, "", aTrustStore);
    SSLContext sslContext = sslContextFactory.buildSSLContext();
    if (!aValidation) {
      // Initialising the built context again replaces its trust managers with the accept-all one
      // and passes no key managers, so the trust store given above no longer takes part.
      sslContext.init(null, new TrustManager[] {getNoCheckTrustManager()}, null);
    }
    return sslContext;
  }

  /**
   * {"A","B"} gives "A,B": a comma follows each entry and the last comma is then removed; an empty
   * array gives an empty string.
   */
  private String protocolsToString(String[] aProtocols) {
    if (aProtocols == null) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    for (String next : aProtocols) {
      result.append(next).append(",");
    }
    if (result.length() > 0) {
      result.delete(result.length() - 1, result.length());
    }
    return result.toString();
  }

  private String[] protocolsFromString(String aProtocols) {
    if (aProtocols == null || aProtocols.isEmpty()) {
      return null;
    }
    // A trailing comma, as in "A,B,", still yields {"A","B"}, since String.split drops trailing
    // empty strings.
    String[] result = aProtocols.split(",");
    for (int i = 0; i < result.length; i++) {
      result[i] = result[i].trim();
    }
    return result;
  }

  private void setupHTTPClient(SSLContext aSSLContext, boolean aValidation, final String[] aProtocols) {
    // Replaces the global https Protocol for commons-httpclient with default port 443; every
    // HttpClient created later in the process uses it.
    org.apache.commons.httpclient.protocol.Protocol.registerProtocol("https", new Protocol("https", getProtocolSocketFactory(aSSLContext, aValidation, aProtocols), 443));
  }

  private void setupURLConnection(SSLContext aSSLContext, boolean aValidation, String aProtocols) {
    // Applies to HttpsURLConnection instances created after this call; existing ones keep their
    // factory.
    HttpsURLConnection.setDefaultSSLSocketFactory(aSSLContext.getSocketFactory());
    if (!aValidation) {
      // The hostname verifier is replaced only when validation is off; with validation on, the
      // verifier already in place stays.
      HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
        public boolean verify(final String hostname, final SSLSession session) {
          return true;
        }
      });
    }
    if (aProtocols != null) {
      // Set only when a restriction exists; otherwise any earlier https.protocols value is left as
      // it is.
      System.setProperty("https.protocols", aProtocols);
    }
  }
}
