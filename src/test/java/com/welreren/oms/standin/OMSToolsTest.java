package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;

import com.welreren.oms.invoker.service.lock.LockServiceRemotingTest;
import com.welreren.oms.invoker.service.process.Process;

import java.util.Properties;

import org.junit.Test;

/**
 * The OMS tools against the stand-in.
 */
public class OMSToolsTest {

  @Test
  public void lockOfAnActivatedProcessIsProtracted() throws Exception {
    Properties settings = OMSServerStandIn.loadSettings();
    settings.setProperty("oms.server.port", "0");
    settings.setProperty("oms.server.jms.enabled", "false");
    OMSServerStandIn server = new OMSServerStandIn(settings);
    server.start();
    try {
      System.setProperty("eoms.invoker.server.url", "http://127.0.0.1:" + server.getPort() + "/oms");
      LockServiceRemotingTest.main(new String[0]);

      Process process = server.getStore().getAll().get(0);
      assertEquals("a", process.getResources().get(0).getResourceID());
      assertEquals(Long.valueOf(-2147483648L), server.getLocks().getDeadline(process.getResources().get(0).getLockID()));
    } finally {
      server.stop();
    }
  }
}
