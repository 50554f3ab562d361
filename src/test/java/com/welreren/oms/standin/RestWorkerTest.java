package com.welreren.oms.standin;

import org.junit.BeforeClass;

/**
 * The worker with worker registry and worker service over REST XML.
 */
public class RestWorkerTest extends WorkerEndToEndTest {

  @BeforeClass
  public static void start() throws Exception {
    startServerAndWorker("rest");
  }
}
