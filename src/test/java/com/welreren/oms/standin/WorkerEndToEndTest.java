package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.worker.process.OMSWorker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OMS worker started as its README command starts it, against the OMS server stand-in over
 * HttpInvoker: it registers, takes the processes scheduled for it, runs worker.rcml and reports.
 */
public class WorkerEndToEndTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static StandInStore store;

  @BeforeClass
  public static void startServerAndWorker() throws Exception {
    Properties settings = OMSServerStandIn.loadSettings();
    settings.setProperty("oms.server.port", "0");
    OMSServerStandIn server = new OMSServerStandIn(settings);
    server.start();
    store = server.getStore();
    System.setProperty("eoms.invoker.server.url", "http://127.0.0.1:" + server.getPort() + "/oms");
    System.setProperty("eoms.resource.local.base-dir", tmp.newFolder("store").getAbsolutePath());
    System.setProperty("eoms.resource.local.temp-dir", tmp.newFolder("temp").getAbsolutePath());
    System.setProperty("eoms.resource.fetcher.work-dir", tmp.newFolder("fetched").getAbsolutePath());
    System.setProperty("eoms.invoker.keep-alive.interval", "1000");
    Thread worker = new Thread() {
      public void run() {
        try {
          OMSWorker.main(new String[0]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    worker.setDaemon(true);
    worker.start();
  }

  private static Process runToEnd(Map<String, Object> aProperties, long aTimeout) throws Exception {
    Process process = store.schedule(1, aProperties);
    long end = System.currentTimeMillis() + aTimeout;
    while (store.get(process.getID()).getStatus() != ProcessStatus.TERMINATED && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    return store.get(process.getID());
  }

  @Test
  public void processRunsAndComesBackWithItsOutputs() throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "run-command");
    properties.put("eoms.command", "echo hello > out.txt");
    Process process = runToEnd(properties, 60000);

    assertEquals(ProcessStatus.TERMINATED, process.getStatus());
    assertEquals("done", process.getProperties().get("eoms.process.message"));
    assertEquals(0, process.getProperties().get("eoms.process.return-code"));
    List<?> outputs = (List<?>) process.getProperties().get("eoms.process.output.all");
    assertNotNull(outputs);
    assertTrue(outputs.toString(), outputs.toString().contains("out.txt"));
    assertEquals(1, store.getWorkers().size());
  }

  @Test
  public void abortOrderStopsARunningProcess() throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "wait");
    properties.put("eoms.wait", "60000");
    Process process = store.schedule(1, properties);
    long end = System.currentTimeMillis() + 30000;
    while (store.get(process.getID()).getStatus() != ProcessStatus.ACTIVE && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    store.orderAbort(process.getID());
    end = System.currentTimeMillis() + 20000;
    while (store.get(process.getID()).getStatus() != ProcessStatus.TERMINATED && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    Process read = store.get(process.getID());
    assertEquals(ProcessStatus.TERMINATED, read.getStatus());
    assertTrue(System.currentTimeMillis() < end);
  }
}
