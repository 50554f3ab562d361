/*
 * Checks one shared running server per class, from outside and from inside. It covers log-in and
 * refusals over HttpInvoker, a Flex log-in and remoting call over the BlazeDS AMF endpoint, the
 * scheduled Quartz triggers, the start pages of the two web applications, and a failing
 * persistence call surfacing as RSException. The HttpInvoker tests that log in clear this thread's
 * security context afterwards, so no token carries over into the refusal checks.
 */
package de.welreren.rs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.welreren.rs.auth.api.security.AuthenticationService;
import de.welreren.rs.server.api.ServerDescriptor;
import de.welreren.rs.server.api.admin.AdminService;

import java.nio.charset.StandardCharsets;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.quartz.Scheduler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The RS server started as Start starts it (on a free port and a fresh Derby database), reached
 * over HttpInvoker: admin logs in and reads the server descriptor; a wrong password and a secured
 * call without token are refused. A Flex client logs in through BlazeDS and calls a destination.
 */
public class ServerStartTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static RunningServer rs;
  private static String url;
  private static String amf;
  private static Tomcat tomcat;

  @BeforeClass
  public static void startServer() throws Exception {
    // The extra setting gives the production user its password;
    // theProductionUserIsCreatedWithThePasswordOfTheSettings logs in with exactly this value.
    rs = new RunningServer(tmp, "rs-start", "rs.server.user.production.password=production-of-the-settings\n");
    tomcat = rs.tomcat;
    // Remoting services live under /rs/remoting/ and the AMF endpoint under /rs/messagebroker/amf.
    url = rs.url + "/remoting/";
    amf = rs.url + "/messagebroker/amf";
  }

  @AfterClass
  public static void stopServer() {
    rs.stop();
  }

  private static <T> T proxy(Class<T> aInterface, String aName) {
    return rs.proxy(aInterface, aName);
  }

  @Test
  public void adminLogsInAndReadsTheServerDescriptor() throws Exception {
    AuthenticationService auth = proxy(AuthenticationService.class, "AuthenticationService");
    Authentication token = auth.authenticate(new UsernamePasswordAuthenticationToken("admin", "admin"));
    SecurityContextHolder.getContext().setAuthentication(token);
    try {
      ServerDescriptor descriptor = proxy(AdminService.class, "AdminService").getServerDescriptor();
      // This server gets no DAO setting, and its descriptor must name derby.
      assertEquals("derby", descriptor.getDatabase());
      assertNotNull(descriptor.getName());
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    try {
      proxy(AuthenticationService.class, "AuthenticationService")
          .authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong"));
      fail();
    } catch (org.springframework.security.core.AuthenticationException expected) {
    }
  }

  @Test
  public void theProductionUserIsCreatedWithThePasswordOfTheSettings() throws Exception {
    try {
      // Passes only if the password from the settings was applied; otherwise login throws.
      rs.login("production", "production-of-the-settings");
    } finally {
      SecurityContextHolder.clearContext();
    }
  }

  @Test
  public void securedCallWithoutTokenIsRefused() throws Exception {
    // Cleared first, so a log-in left by another test on this thread is not sent along.
    SecurityContextHolder.clearContext();
    try {
      proxy(AdminService.class, "AdminService").getServerDescriptor();
      fail();
    } catch (org.springframework.security.core.AuthenticationException expected) {
    }
  }

  @Test
  public void flexClientLogsInAndCallsADestination() throws Exception {
    AMFConnection connection = new AMFConnection();
    connection.setObjectEncoding(3);
    connection.connect(amf);
    try {
      CommandMessage login = new CommandMessage(CommandMessage.LOGIN_OPERATION);
      // The log-in body is the Base64 of user:password, here admin:admin.
      login.setBody(new String(Base64.encodeBase64("admin:admin".getBytes("UTF-8")), "UTF-8"));
      login.setDestination("");
      login.setMessageId(UUID.randomUUID().toString().toUpperCase());
      login.setHeader(Message.ENDPOINT_HEADER, "rs-amf");
      // nil as client id on the first message; the acknowledgement carries the id the server
      // assigned.
      login.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
      Message loggedIn = (Message) connection.call("null", login);
      assertTrue(String.valueOf(loggedIn), loggedIn instanceof AcknowledgeMessage);
      RemotingMessage call = new RemotingMessage();
      call.setDestination("userServiceRemote");
      call.setMessageId(UUID.randomUUID().toString().toUpperCase());
      call.setOperation("getByEmail");
      call.setBody(new Object[] {"admin"});
      call.setHeader(Message.ENDPOINT_HEADER, "rs-amf");
      // Reuses the client id from the log-in answer, tying this remoting call to the logged-in
      // client.
      call.setHeader(Message.FLEX_CLIENT_ID_HEADER, loggedIn.getHeader(Message.FLEX_CLIENT_ID_HEADER));
      Object answer = connection.call("null", call);
      assertTrue(String.valueOf(answer), answer instanceof AcknowledgeMessage);
      assertNotNull("the call runs as the user of the log-in", ((AcknowledgeMessage) answer).getBody());
    } finally {
      connection.close();
    }
  }

  @Test
  public void theHousekeepingIsScheduled() throws Exception {
    Scheduler scheduler = (Scheduler) rs.services().getBean("quartzFactory");
    assertTrue(scheduler.isStarted());
    // Exact number of triggers in the default group; adding or removing a scheduled job changes
    // it.
    assertEquals(34, scheduler.getTriggerNames(Scheduler.DEFAULT_GROUP).length);
    // The token collector must have a next fire time, so it is scheduled and not finished.
    assertNotNull(scheduler.getTrigger("expiredTokenCollector", Scheduler.DEFAULT_GROUP).getNextFireTime());
  }

  @Test
  public void theClientPagesNameTheirApplication() throws Exception {
    String page = new String(org.apache.commons.io.IOUtils.toByteArray(
        new java.net.URL(url.replace("remoting/", "index.html")).openStream()), StandardCharsets.UTF_8);
    assertTrue(page, page.contains("<title>RS 1.0</title>") && page.contains("RSApplication.swf"));
    page = new String(org.apache.commons.io.IOUtils.toByteArray(
        new java.net.URL(url.replace("/rs/remoting/", "/rs-admin/index.html")).openStream()), StandardCharsets.UTF_8);
    assertTrue(page, page.contains("<title>RS-Admin 1.0</title>") && page.contains("RSAdmin.swf"));
  }

  @Test
  public void aFailingPersistenceCallIsAnInternalSystemErrorAndStopsTheStorageGC() throws Exception {
    try {
      ((de.welreren.rs.job.service.job.JobDAO) rs.services().getBean("jobScheduledDAO")).insert(null);
      fail();
    } catch (de.welreren.rs.core.api.RSException expected) {
      assertEquals("internal system error", expected.getMessage());
    }
    de.welreren.rs.storage.service.StorageItemGarbageCollector collector =
        (de.welreren.rs.storage.service.StorageItemGarbageCollector) rs.services().getBean("storageItemGarbageCollector");
    // Scheduled and then run directly in this thread; afterwards the collector must hold no
    // record.
    collector.scheduleGarbageCollector();
    collector.run();
    assertEquals(null, collector.getRecord());
  }
}
