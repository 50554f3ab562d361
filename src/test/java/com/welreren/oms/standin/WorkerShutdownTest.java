package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.worker.process.OMSWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A shutdown ordered by the server ends the worker's JVM.
 */
public class WorkerShutdownTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void workerEndsWhenTheServerOrdersIt() throws Exception {
    Properties settings = OMSServerStandIn.loadSettings();
    // The port is given as 0, and the URL the worker gets below is built from what getPort returns
    // after start.
    settings.setProperty("oms.server.port", "0");
    settings.setProperty("oms.server.jms.enabled", "false");
    OMSServerStandIn server = new OMSServerStandIn(settings);
    server.start();
    List<String> command = new ArrayList<String>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"),
        "-Deoms.invoker.server.url=http://127.0.0.1:" + server.getPort() + "/oms",
        "-Deoms.resource.local.base-dir=" + tmp.newFolder("store"),
        "-Deoms.resource.local.temp-dir=" + tmp.newFolder("temp"),
        "-Deoms.resource.fetcher.work-dir=" + tmp.newFolder("fetched"),
        OMSWorker.class.getName()));
    // Output and errors of the child go into one log file in the temporary folder, so the test
    // never has to drain the child's pipes.
    java.lang.Process worker = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(tmp.newFile("worker.log")).start();
    try {
      // Polls every 200 ms for up to 60 s; if no worker registers in time, the loop just ends and
      // the size assert below fails with 0.
      long end = System.currentTimeMillis() + 60000;
      while (server.getStore().getWorkers().isEmpty() && System.currentTimeMillis() < end) {
        Thread.sleep(200);
      }
      assertEquals(1, server.getStore().getWorkers().size());
      server.getStore().orderShutdown(true);
      // waitFor returns false on timeout, so a worker that ignores the order fails here instead of
      // blocking the test; exitValue is read only after the process has ended.
      assertTrue(worker.waitFor(30, TimeUnit.SECONDS));
      assertEquals(0, worker.exitValue());
    } finally {
      // Kills a worker that is still running after a failed assert.
      worker.destroy();
      server.stop();
    }
  }
}
