/*
 * Minimal pool: push an entry with a boolean result, pop one, and query size and free counts.
 */
package de.welreren.rs.core.api.pool;

public interface SimplePool<T> {
  
  boolean push(T aEntry);
  
  T pop();
  
  int size();
  
  int free();
}
