/*
 * Starts a local HTTPS server that exports one Callable, then builds each client's requestExecutor
 * bean from its Spring files and calls the Callable through it. The server's key and the matching
 * trust store come from TestKeys in a temporary folder, and the server runs for the whole class.
 * Each call sets the prefix's SSL system properties first and unregisters the https protocol
 * afterwards, so the two clients are tested one after the other.
 */
package com.welreren.oms.invoker.auth;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.httpinvoker.AbstractHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * The HttpInvoker clients of the OMS worker and of the RS clients, as their Spring files build them
 * from their settings, boot their SSL environment with a trust store made here and call a service
 * over HTTPS on this machine.
 */
public class SSLClientsTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static HttpsServer server;
  private static File trustStore;

  @BeforeClass
  public static void startServer() throws Exception {
    // Writes server.p12 and trust.p12 into the temporary folder; both are read just below.
    TestKeys.make(tmp.getRoot());
    File keys = new File(tmp.getRoot(), "server.p12");
    trustStore = new File(tmp.getRoot(), "trust.p12");

    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(keys), "secret".toCharArray());
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(store, "secret".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    // Only key managers are given; the null trust managers and random source fall back to the
    // platform defaults, and no client certificate is requested.
    ssl.init(managers.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, which call reads back.
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
    exporter.setServiceInterface(Callable.class);
    exporter.setService(new Callable<String>() {
      public String call() {
        return "over https";
      }
    });
    // Prepares the exporter before it is mounted as the handler for /service.
    exporter.afterPropertiesSet();
    server.createContext("/service", exporter);
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  private static Object call(AbstractHttpInvokerRequestExecutor aExecutor) throws Exception {
    HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
    proxy.setServiceUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/service");
    proxy.setServiceInterface(Callable.class);
    proxy.setHttpInvokerRequestExecutor(aExecutor);
    // Builds the proxy; getObject returns it only after this.
    proxy.afterPropertiesSet();
    return ((Callable<?>) proxy.getObject()).call();
  }

  /** The requestExecutor bean of the Spring files, the SSL settings aPrefix.ssl.* set to this trust store. */
  private static Object callThrough(String aPrefix, String... aFiles) throws Exception {
    // Set before the context is made, because that constructor loads all beans at once and the
    // executor reads its settings then.
    System.setProperty(aPrefix + ".ssl.init", "true");
    System.setProperty(aPrefix + ".ssl.trust-store", trustStore.getPath());
    System.setProperty(aPrefix + ".ssl.trust-store-password", TestKeys.PASSWORD);
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(aFiles);
    try {
      return call((AbstractHttpInvokerRequestExecutor) context.getBean("requestExecutor"));
    } finally {
      context.close();
      // the next executor boots its own SSL environment
      Protocol.unregisterProtocol("https");
    }
  }

  @Test
  public void theWorkersAndTheRSClientsExecutorsCallOverHTTPSByTheirSettings() throws Exception {
    // The OMS worker's executor is checked first, then the RS client's, which needs both Spring
    // files.
    assertEquals("over https", callThrough("eoms.invoker", "com/welreren/oms/invoker/spring/oms.remote.xml"));
    assertEquals("over https", callThrough("rs.client", "de/welreren/rs/client/spring/properties.xml",
        "de/welreren/rs/client/spring/client.xml"));
  }
}
