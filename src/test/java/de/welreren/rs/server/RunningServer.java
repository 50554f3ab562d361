package de.welreren.rs.server;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.service.security.RSSecureCommonsRequestExecutor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The RS server as Start starts it (server.xml), on a free port and an in-memory Derby database,
 * with catalina.home and the work directory in a temporary folder. One per test class.
 */
public class RunningServer {
  public final ClassPathXmlApplicationContext server;
  public final Tomcat tomcat;
  /** http://127.0.0.1:port/rs */
  public final String url;
  public final File home;

  public RunningServer(TemporaryFolder aTmp, String aDatabase) throws Exception {
    home = aTmp.newFolder("home");
    new File(home, "conf").mkdirs();
    String settings = "rs.server.port=0\n"
        + "rs.server.db.url=jdbc:derby:memory:" + aDatabase + ";create=true\n"
        + "rs.server.work-dir=" + aTmp.newFolder("work").getAbsolutePath().replace('\\', '/') + "\n";
    Files.write(new File(home, "conf/rs.server.properties").toPath(), settings.getBytes(StandardCharsets.UTF_8));
    System.setProperty("catalina.home", home.getAbsolutePath());
    System.setProperty("rs.server.port", "0");
    server = new ClassPathXmlApplicationContext("de/welreren/rs/server/spring/server.xml");
    tomcat = (Tomcat) server.getBean("tomcat");
    url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/rs";
  }

  /** The service context of the web application. */
  public WebApplicationContext services() {
    return WebApplicationContextUtils.getRequiredWebApplicationContext(
        ((org.apache.catalina.Context) tomcat.getHost().findChild("/rs")).getServletContext());
  }

  @SuppressWarnings("unchecked")
  public <T> T proxy(Class<T> aInterface, String aName) {
    HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
    proxy.setServiceUrl(url + "/remoting/" + aName);
    proxy.setServiceInterface(aInterface);
    proxy.setHttpInvokerRequestExecutor(new RSSecureCommonsRequestExecutor());
    proxy.afterPropertiesSet();
    return (T) proxy.getObject();
  }

  /** Logs in over HttpInvoker and puts the token into this thread's security context. */
  public Authentication login(String aUser, String aPassword) throws Exception {
    Authentication token = proxy(AuthenticationService.class, "AuthenticationService")
        .authenticate(new UsernamePasswordAuthenticationToken(aUser, aPassword));
    SecurityContextHolder.getContext().setAuthentication(token);
    return token;
  }

  public void stop() {
    server.close();
  }
}
