package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;

import com.welreren.oms.invoker.JobProducer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The worker over HttpInvoker: a run, an abort ordered through the keep-alive, and the new
 * registration after the server has forgotten the worker.
 */
public class RemoteWorkerTest extends WorkerEndToEndTest {

  @BeforeClass
  public static void start() throws Exception {
    startServerAndWorker("remote");
  }

  @Test
  public void abortOrderStopsARunningProcess() throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    // The wait of 60 s is longer than the 20 s abort deadline below, so reaching TERMINATED in
    // time can only come from the abort.
    properties.put("eoms.process", "wait");
    properties.put("eoms.wait", "60000");
    Process process = store.schedule(1, properties);
    long end = System.currentTimeMillis() + 30000;
    // The abort is ordered only once the worker has taken the process, so the order reaches a
    // running process.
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
    // Proves the process ended before the 20 s deadline and not because the loop gave up.
    assertTrue(System.currentTimeMillis() < end);
    assertEquals("process interrupted", read.getProperties().get("eoms.process.message"));
    assertEquals(Boolean.TRUE, read.getProperties().get("eoms.process.runtime-error"));
  }


  @Test
  public void workerRegistersAgainWhenTheServerForgetsIt() throws Exception {
    long end = System.currentTimeMillis() + 30000;
    // Waits up to 30 s for the worker's first registration before the list is read.
    while (store.getWorkers().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    WorkerDescriptor first = store.getWorkers().get(0);
    // After this the list stays empty until the worker registers anew, which must happen within 40
    // s and under a new ID.
    store.forgetWorker(first.getID());
    end = System.currentTimeMillis() + 40000;
    while (store.getWorkers().isEmpty() && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    assertEquals(1, store.getWorkers().size());
    assertNotEquals(first.getID(), store.getWorkers().get(0).getID());

    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "run-command");
    properties.put("eoms.command", "true");
    // A run after the new registration shows the worker takes work under it; the command "true"
    // does nothing and exits with 0.
    assertEquals(ProcessStatus.TERMINATED, runToEnd(properties, 60000).getStatus());
  }

  @Test
  public void jobProducerUploadsItsDataAndHearsOfTheEndOverJMS() throws Exception {
    final File data = tmp.newFile("data.txt");
    Files.write(data.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
    final List<String> logged = new CopyOnWriteArrayList<String>();
    // Collects every message of the job producer's logger; CopyOnWriteArrayList because append
    // runs on the producer thread while the test thread reads the list.
    Logger.getLogger("eoms.invoker.job-producer").addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent aEvent) {
        logged.add(String.valueOf(aEvent.getMessage()));
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    });
    Thread producer = new Thread() {
      public void run() {
        try {
          JobProducer.main(new String[] {"prod01", "1", "false", "copy-input", "none", data.getAbsolutePath()});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    // Daemon, and joined for at most 60 s, so a producer stuck waiting does not hold the test or
    // the JVM.
    producer.setDaemon(true);
    producer.start();
    producer.join(60000);
    assertFalse("JobProducer still waits for TERMINATED", producer.isAlive());

    Process copied = null;
    // Keeps the last process whose eoms.process is copy-input; if none is found, copied stays null
    // and the next line throws.
    for (Process next : store.getAll()) {
      if ("copy-input".equals(next.getProperties().get("eoms.process"))) {
        copied = next;
      }
    }
    assertEquals(ProcessStatus.TERMINATED, copied.getStatus());
    assertEquals("done", copied.getProperties().get("eoms.process.message"));
    assertTrue(String.valueOf(copied.getProperties().get("eoms.process.output.all")).contains("copy.dat"));
    // The producer must have logged the copy process's ID with TERMINATED and its created
    // resources, which it can only do after hearing of the end.
    assertTrue(logged.toString(), logged.toString().contains(copied.getID() + " -> TERMINATED created resources: {local:"));
  }
}
