package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.process.AKIWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AKIWorker against the OMS server stand-in and the stand-in AKI command (stubs/aki/netxom): a file
 * is submitted and queried to its end, a job is cancelled, pooled jobs are queried in one batch, an
 * option PropertyCheck refuses ends the process with its message.
 */
public class AKIWorkerTest extends WorkerEndToEndTest {
  private static String input;

  @BeforeClass
  public static void start() throws Exception {
    // Set ahead of startServerAndWorker, which launches the worker, so the value is already in
    // place when the worker starts.
    System.setProperty("eoms.aki.query-pool.interval", "5000");
    startServerAndWorker("remote", AKIWorker.class);
    // Kept in a static field so that every job() built in this class points at the same stored
    // input.
    input = storeLocally("print.txt", "a letter");
  }

  /**
   * Builds a fresh property map for the given process name, so callers may add or override keys.
   * Each option pair becomes a key under "oms.spooler.sap.", for example {"spool-id", "4711"}
   * turns into oms.spooler.sap.spool-id=4711.
   */
  private static Map<String, Object> job(String aProcess) {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", aProcess);
    properties.put("oms.input", input);
    String[][] options = {{"spool-id", "4711"}, {"rmg", "OMS.SPOOLER"}, {"destination-printer", "P1"}, {"system-id", "SYS"},
        {"destination-ip", "127.0.0.1"}, {"job-priority", "5"}, {"number-of-copies", "1"}, {"user-name", "anna"},
        {"job-name", "letters"}, {"document-name", "letter"}, {"form-name", "A4"}, {"debug-level", "1"}};
    for (String[] option : options) {
      properties.put("oms.spooler.sap." + option[0], option[1]);
    }
    return properties;
  }

  @Test
  @Override
  public void processRunsAndComesBackWithItsOutputs() throws Exception {
    // runToEnd returns the last read of the process even when the 60 s pass without TERMINATED, so
    // a timeout shows up as failing assertions below rather than as an exception.
    Process process = runToEnd(job("aki-print"), 60000);
    Map<?, ?> result = process.getProperties();
    // The whole property map is the failure message, so a wrong end shows every value the worker
    // reported.
    assertEquals(result.toString(), "done", result.get("eoms.process.message"));
    assertEquals("submitted", result.get("aki.submit.message"));
    assertEquals(8, result.get("aki.query.job-state-code"));
    assertEquals("printed", result.get("aki.query.message"));
    assertEquals(result.get("aki.submit.nt-spool-id"), result.get("aki.query.nt-spool-id"));

    Map<String, Object> cancel = job("aki-cancel");
    // The cancel targets the spool ID that the print run above received.
    cancel.put("aki.cancel.nt-spool-id", result.get("aki.submit.nt-spool-id"));
    Process cancelled = runToEnd(cancel, 60000);
    assertEquals(cancelled.getProperties().toString(), 7, cancelled.getProperties().get("aki.cancel.job-state-code"));
    assertEquals(result.get("aki.submit.nt-spool-id"), cancelled.getProperties().get("aki.cancel.nt-spool-id"));
  }

  @Test
  public void pooledJobsAreQueriedInOneBatch() throws Exception {
    List<Process> processes = new ArrayList<Process>();
    for (int i = 0; i < 3; i++) {
      // Scheduled straight on the store instead of through runToEnd, so all three are pending at
      // once and can fall into the same query round.
      processes.add(store.schedule(1, job("aki-print-pooled")));
    }
    List<String> spoolIDs = new ArrayList<String>();
    for (Process next : processes) {
      // Each process gets its own 60 s deadline; running out is not asserted here, the status
      // check below fails instead.
      long end = System.currentTimeMillis() + 60000;
      while (store.get(next.getID()).getStatus() != com.welreren.oms.invoker.service.process.ProcessStatus.TERMINATED
          && System.currentTimeMillis() < end) {
        Thread.sleep(200);
      }
      Map<?, ?> result = store.get(next.getID()).getProperties();
      assertEquals(result.toString(), 5, result.get("oms.spooler.job.status"));
      assertEquals(result.get("aki.submit.nt-spool-id"), result.get("aki.query.nt-spool-id"));
      spoolIDs.add(String.valueOf(result.get("aki.submit.nt-spool-id")));
    }
    boolean batched = false;
    // A log line counts for a spool ID when it starts with "jquery" and contains that ID with a
    // space on both sides, which keeps "12" from matching "123". For example, a line "jquery 12 13
    // " with spool IDs 12 and 13 gives jobs = 2 and sets batched.
    for (String call : Files.readAllLines(new File("stubs/aki/jobs/calls.log").toPath())) {
      int jobs = 0;
      for (String spoolID : spoolIDs) {
        jobs += call.startsWith("jquery") && call.contains(" " + spoolID + " ") ? 1 : 0;
      }
      batched |= jobs >= 2;
    }
    assertTrue(spoolIDs.toString(), batched);
  }

  @Test
  public void anOptionThePropertyCheckRefusesEndsTheProcess() throws Exception {
    Map<String, Object> properties = job("aki-print");
    // Same job as the print test with only the priority changed, so the refusal can come only from
    // this option.
    properties.put("oms.spooler.sap.job-priority", "0");
    Process process = runToEnd(properties, 60000);
    assertTrue(String.valueOf(process.getProperties().get("eoms.process.message")).contains("-p"));
  }
}
