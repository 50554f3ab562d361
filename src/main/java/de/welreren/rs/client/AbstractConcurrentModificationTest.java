/*
 * Harness in which several threads lock and update one shared test object identified by id. run
 * has the subclass set the object up, starts one worker thread per configured thread count, waits
 * for all of them, lets the subclass check the result and tears down in every case. Each worker
 * repeatedly locks the object, holds the lock for a random delay and increments its counter.
 * Subclasses supply locking, incrementing, releasing and checking; configuration comes through the
 * setters and is read by the workers as they run.
 */
package de.welreren.rs.client;

import de.welreren.rs.server.api.admin.AdminService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;

public abstract class AbstractConcurrentModificationTest <T> {

  /** The logger. */
  protected Log log = LogFactory.getLog (getClass ());

  protected AdminService service;
  protected Authentication authentication;
  /**
   * By default ten workers each aim for ten increments, so up to 100 increments reach the object.
   */
  protected int threads = 10;
  protected int iterations = 10;
  /**
   * Upper bound in milliseconds on how long a worker holds a lock before incrementing; the actual
   * wait is random below it.
   */
  protected long keepLocksMaxDelay = 300l;
  protected boolean setUpComplete = false;
  protected String id;
  protected String description;


  protected abstract void setUpTestObject () throws Exception;
  protected abstract void tearDownTestObject () throws Exception;
  protected abstract void incrementTestObjectCounter (T aLockedObject) throws Exception;
  protected abstract void checkTestObject () throws Exception;
  /**
   * Returns the locked object for the id, or null when it could not be locked; the worker then
   * waits 100 ms and tries again.
   */
  protected abstract T lock (String aId);
  protected abstract void releaseLocks (T aLockedObject);

  
  public void run () throws Exception {
    try {
      setUpTestObject ();
      List <UpdateWorker> workers = new ArrayList<UpdateWorker> ();
      for (int i = 0; i < threads; i ++) workers.add (new UpdateWorker ());
      for (UpdateWorker w : workers) {
        w.start ();
      }
      // Two-second pause, then join blocks until every worker thread has ended, whether it
      // finished or failed.
      Thread.sleep (2000L);
      for (UpdateWorker w : workers) {
        w.join ();
      }
      checkTestObject ();
    } finally {
      // Runs even if setup, a worker start or the check throws.
      tearDownTestObject ();
    }
  }
  
  private class UpdateWorker implements Runnable {
    private Thread t;
    /**
     * Volatile so that a stop request from another thread is seen by the worker loops.
     */
    private volatile boolean stopMe;

    public void start () throws Exception {
      t = new Thread (this);
      // The name carries the thread's hash code, so concurrent workers can be told apart in logs.
      t.setName ("update-worker@" + t.hashCode ());
      stopMe = false;
      t.start ();
    }
    
    public void join () throws Exception {
      t.join ();
    }

    public void stop () {
      stopMe = true;
    }

    private void setUp () throws Exception {
    }

    private void tearDown () {
    }

    private void sleep (long aMaxDelay) throws Exception {
      // Math.random is in [0,1), so with 300 the delay is 0 to 299 ms; for example 0.5 gives 150.
      long delay = (long)(Math.random () * aMaxDelay);
      Thread.sleep (delay);
    }

    private void lockAndUpdate ()  throws Exception {
      boolean updated = false;
      // Retries until one increment succeeds or the worker is asked to stop.
      while (!updated && !stopMe) {
        T o = lock (id);
        if (o != null) {
          try {
            sleep (keepLocksMaxDelay);
            incrementTestObjectCounter (o);
            updated = true;
          } catch (Exception x) {
            // locks are only released when the update failed; the lock is then retried
            releaseLocks (o);
          }
        } 
        else {
          sleep (100l);
        }
      }
    }

    private void doRun () throws Exception {
      // Counts down from iterations, so zero or negative iterations mean no update at all.
      for (int n = iterations; n > 0 && !stopMe; n--) {
        lockAndUpdate ();
      }
    }

    @Override
    public void run () {
      try {
        setUp ();
        doRun ();
      } catch (Exception x) {
        // a failing worker ends silently
      } finally {
        tearDown ();
      }
    }
  }

  public void setAuthentication (Authentication aAuthentication) {
    authentication = aAuthentication;
  }

  public void setAdminService (AdminService aService) {
    service = aService;
  }
  
  public void setID (String aId) {
    id = aId;
  }
  
  public void setThreadsNumber (int aThreads) {
    threads = aThreads;
  }

  public void setIterationsNumber (int aIterations) {
    iterations = aIterations;
  }

  public void setKeepLocksMaxDelay (long aKeepLocksMaxDelay) {
    keepLocksMaxDelay = aKeepLocksMaxDelay;
  }
}
