/*
 * Builds the server's service modules as one plain Spring context from nine XML files, with no
 * Tomcat or remoting, on the in-memory Derby database rs-auth. It then calls the authentication
 * bean directly: a correct password yields a token, and a wrong one throws.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.auth.api.security.RSAuthenticationToken;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * The modules of the service context on a fresh Derby database: the
 * system user admin exists after the start and logs in; a wrong password is refused.
 */
public class ServiceContextTest {
  private static ClassPathXmlApplicationContext context;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void start() {
    // Set before the context is created; the temporary root serves as the work directory and is
    // removed with the rule.
    System.setProperty("rs.server.db.url", "jdbc:derby:memory:rs-auth;create=true");
    System.setProperty("rs.server.work-dir", tmp.getRoot().getAbsolutePath());
    context = new ClassPathXmlApplicationContext("de/welreren/rs/core/spring/core.xml",
        "de/welreren/rs/protocol/spring/protocol.xml", "de/welreren/rs/auth/spring/auth.xml",
        "de/welreren/common/lock/spring/lock.xml", "de/welreren/rs/job/spring/job.xml",
        "de/welreren/rs/storage/spring/storage.xml", "de/welreren/rs/bin/spring/bin.xml",
        "de/welreren/rs/workspace/spring/workspace.xml", "de/welreren/rs/server/spring/camel.xml");
  }

  @AfterClass
  public static void stop() {
    context.close();
  }

  @Test
  public void adminLogsInAndAWrongPasswordIsRefused() throws Exception {
    AuthenticationService auth = (AuthenticationService) context.getBean("authenticationService");
    RSAuthenticationToken token = auth.authenticate(new UsernamePasswordAuthenticationToken("admin", "admin"));
    // A successful log-in returns a token string; the wrong password that follows must throw
    // instead.
    assertNotNull(token.getToken());
    try {
      auth.authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong"));
      fail();
    } catch (AuthenticationException expected) {
    }
  }
}
