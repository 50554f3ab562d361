package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;

import com.welreren.oms.invoker.service.lock.LockServiceRemotingTest;
import com.welreren.oms.invoker.service.process.IDRequestor;
import com.welreren.oms.invoker.service.process.Process;

import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The OMS tools against the stand-in.
 */
public class OMSToolsTest {

  private static OMSServerStandIn server;

  @BeforeClass
  public static void startServer() throws Exception {
    Properties settings = OMSServerStandIn.loadSettings();
    settings.setProperty("oms.server.port", "0");
    settings.setProperty("oms.server.jms.enabled", "false");
    server = new OMSServerStandIn(settings);
    server.start();
    System.setProperty("eoms.invoker.server.url", "http://127.0.0.1:" + server.getPort() + "/oms");
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  @Test
  public void lockOfAnActivatedProcessIsProtracted() throws Exception {
    LockServiceRemotingTest.main(new String[0]);

    // Takes the first stored process as the one the lock tool created.
    Process process = server.getStore().getAll().get(0);
    assertEquals("a", process.getResources().get(0).getResourceID());
    assertEquals(Long.valueOf(-2147483648L), server.getLocks().getDeadline(process.getResources().get(0).getLockID()));
  }

  @Test
  public void idRequestorGetsADistinctIdForEachRequest() throws Exception {
    IDRequestor requestor = new IDRequestor(new ClassPathXmlApplicationContext(IDRequestor.REMOTE_CONTEXT_FILES));
    requestor.setTimeout(0L);
    requestor.setRequestsNumber(3);
    requestor.run();

    // Collected into a set, three IDs from three requests shrink below 3 on any duplicate.
    assertEquals(3, new HashSet<Long>(requestor.getIdList()).size());
  }
}
