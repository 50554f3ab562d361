/*
 * Single query that reports whether work has been interrupted.
 */
package de.welreren.rs.core.api.system;

public interface InterruptController {
  
  boolean isInterrupted();
  
}
