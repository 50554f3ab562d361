/*
 * Catches the WARN events of MemoryWarningService's logger with an in-test appender. The service's
 * warning level is set just above the heap in use, and 128 MB of arrays is then held while the
 * test waits up to about 5 s for a warning that starts with "LOW MEMORY". The finally block stops
 * the service and detaches the appender.
 */
package de.welreren.rs.core.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The memory warning of the RS server (quartz.xml), with a warning level that the heap then passes.
 */
public class MemoryWarningServiceTest {

  @Test
  public void usageAboveTheWarningLevelIsWarnedOf() throws Exception {
    // A copy-on-write list, because the appender may be called on another thread while the test
    // reads the list.
    final List<String> warnings = new CopyOnWriteArrayList<String>();
    AppenderSkeleton appender = new AppenderSkeleton() {
      @Override
      protected void append(LoggingEvent aEvent) {
        if (Level.WARN.equals(aEvent.getLevel())) {
          warnings.add(aEvent.getRenderedMessage());
        }
      }

      @Override
      public boolean requiresLayout() {
        return false;
      }

      @Override
      public void close() {
      }
    };
    Logger.getLogger(MemoryWarningService.class).addAppender(appender);
    // the warning level 64 MB above the heap in use, which 128 MB more then passes
    Runtime runtime = Runtime.getRuntime();
    System.gc();
    MemoryWarningService service = new MemoryWarningService();
    // The level is a fraction of the maximum heap. For example, with 100 MB in use and a 1024 MB
    // maximum, (100 + 64) / 1024 is about 0.16; holding 128 MB more raises use to about 228 MB,
    // past that 164 MB mark.
    service.setWarningLevel((runtime.totalMemory() - runtime.freeMemory() + (64 << 20)) / (double) runtime.maxMemory());
    service.start();
    try {
      byte[][] held = new byte[128][];
      for (int i = 0; i < held.length; i++) {
        held[i] = new byte[1 << 20];
      }
      // Up to 50 rounds of a GC request and a 100 ms sleep, stopping early once a warning has
      // arrived.
      for (int i = 0; i < 50 && warnings.isEmpty(); i++) {
        System.gc();
        Thread.sleep(100);
      }
      // held is still referenced here, after the wait loop has finished.
      assertEquals(128, held.length);
      assertTrue(warnings.toString(), !warnings.isEmpty() && warnings.get(0).startsWith("LOW MEMORY"));
    } finally {
      service.stop();
      Logger.getLogger(MemoryWarningService.class).removeAppender(appender);
    }
  }
}
