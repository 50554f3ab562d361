package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.worker.process.OMSWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The OMS worker started as its README command starts it, against the OMS server stand-in: it
 * registers, takes the processes scheduled for it, runs worker.rcml and reports. Each subclass runs
 * in a JVM of its own (one worker a JVM) and chooses the transport.
 */
public abstract class WorkerEndToEndTest {
  /**
   * One temporary folder per test class; every setup creates its folders under it, and it is
   * deleted after the class.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Static because it is set in static setup; every test of the class schedules into this one
   * store.
   */
  protected static StandInStore store;

  protected static void startServerAndWorker(String aTransport) throws Exception {
    startServerAndWorker(aTransport, OMSWorker.class);
  }

  /** aWorker: the worker's main class (OMSWorker, AKIWorker, EOMSINPUTWorker). */
  protected static void startServerAndWorker(String aTransport, final Class<?> aWorker) throws Exception {
    // Registry and service use the same transport name, "remote" or "rest".
    System.setProperty("eoms.invoker.worker-registry", aTransport);
    System.setProperty("eoms.invoker.worker-service", aTransport);
    System.setProperty("eoms.invoker.heartbeat.interval", "500");
    Properties settings = OMSServerStandIn.loadSettings();
    settings.setProperty("oms.server.port", "0");
    // Port 0 again; getJmsURL reports the address actually bound.
    settings.setProperty("oms.server.jms.url", "tcp://127.0.0.1:0");
    OMSServerStandIn server = new OMSServerStandIn(settings);
    server.start();
    store = server.getStore();
    System.setProperty("eoms.invoker.jms.url", server.getJmsURL());
    System.setProperty("eoms.invoker.server.url", "http://127.0.0.1:" + server.getPort() + "/oms");
    System.setProperty("eoms.resource.local.base-dir", tmp.newFolder("store").getAbsolutePath());
    System.setProperty("eoms.resource.local.temp-dir", tmp.newFolder("temp").getAbsolutePath());
    System.setProperty("eoms.resource.fetcher.work-dir", tmp.newFolder("fetched").getAbsolutePath());
    System.setProperty("eoms.invoker.keep-alive.interval", "1000");
    // The worker class's main is found by reflection; the cast to Object passes the empty array as
    // the single argument instead of spreading it as varargs.
    Thread worker = new Thread() {
      public void run() {
        try {
          aWorker.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    // The worker is never stopped, so it runs as a daemon and the JVM can exit after the tests.
    worker.setDaemon(true);
    worker.start();
  }

  /** A file with aText stored in the worker's local store, as JobProducer stores it; its locator. */
  protected static String storeLocally(String aName, String aText) throws Exception {
    File file = tmp.newFile(aName);
    Files.write(file.toPath(), aText.getBytes("UTF-8"));
    // The Spring context that builds the local resource producer is loaded only for this call and
    // closed in finally.
    ClassPathXmlApplicationContext resources = new ClassPathXmlApplicationContext(
        "com/welreren/oms/invoker/spring/oms.remote.xml", "com/welreren/oms/invoker/spring/oms.remote.properties.xml",
        "com/welreren/oms/invoker/spring/resource.factory.xml", "com/welreren/oms/invoker/spring/resource.local.xml",
        "com/welreren/oms/invoker/spring/resource.spooler.xml");
    try {
      ResourceProducerHints hints = new ResourceProducerHints();
      Properties local = new Properties();
      // The hints select the "local" producer, the store the worker reads from.
      local.put("oms.resource.producer", "local");
      hints.setProperties(local);
      ResourceProducer producer = ((ResourceProducerService) resources.getBean("resourceProducerService")).createProducer(hints);
      producer.transfer(file);
      // commit returns the locator; its string form is what tests put into oms.input.
      return producer.commit().toString();
    } finally {
      resources.close();
    }
  }

  /**
   * Returns the latest read after the deadline even if the process has not ended; callers detect
   * that through their assertions.
   */
  protected static Process runToEnd(Map<String, Object> aProperties, long aTimeout) throws Exception {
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
    // The shell redirect creates out.txt, which the worker must then report among its outputs.
    properties.put("eoms.command", "echo hello > out.txt");
    Process process = runToEnd(properties, 60000);

    assertEquals(ProcessStatus.TERMINATED, process.getStatus());
    assertEquals("done", process.getProperties().get("eoms.process.message"));
    assertEquals("0", String.valueOf(process.getProperties().get("eoms.process.return-code")));
    List<?> outputs = (List<?>) process.getProperties().get("eoms.process.output.all");
    assertNotNull(outputs);
    assertTrue(outputs.toString(), outputs.toString().contains("out.txt"));
    assertEquals(1, store.getWorkers().size());
  }
}
