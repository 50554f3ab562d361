package com.welreren.oms.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.process.EOMSINPUTWorker;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EOMSINPUTWorker against the OMS server stand-in and the local EOMS input service: a file is
 * submitted, followed to COMPLETE and its data downloaded; an empty file ends the job, and with it
 * the process, in ERROR.
 */
public class EOMSInputWorkerTest extends WorkerEndToEndTest {
  @BeforeClass
  public static void start() throws Exception {
    startServerAndWorker("remote", EOMSINPUTWorker.class);
  }

  private static Process submit(String aName, String aText) throws Exception {
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("eoms.process", "eoms-input");
    properties.put("oms.input", storeLocally(aName, aText));
    return runToEnd(properties, 60000);
  }

  @Test
  @Override
  public void processRunsAndComesBackWithItsOutputs() throws Exception {
    Map<?, ?> result = submit("order.txt", "an order").getProperties();
    assertEquals(result.toString(), "done", result.get("eoms.process.message"));
    assertEquals("COMPLETE", result.get("eoms-input.job-status.body-status-code"));
    assertTrue(String.valueOf(result.get("eoms.process.output.all")).contains("order.txt"));
  }

  @Test
  public void aJobInErrorEndsTheProcessWithItsMessage() throws Exception {
    Map<?, ?> result = submit("empty.txt", "").getProperties();
    assertEquals("ERROR", result.get("eoms-input.job-status.body-status-code"));
    assertTrue(String.valueOf(result.get("eoms.process.message")).contains("is empty or cannot be read"));
  }
}
