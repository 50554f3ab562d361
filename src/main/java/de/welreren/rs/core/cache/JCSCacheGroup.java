/*
 * Wraps a JCS cache so that values are stored, read and removed inside one named group, with every
 * failure rethrown as a caller-chosen exception type built by an ExceptionFactory. The fluent
 * setters must supply cache, log and factory before any other call, because put, get, remove and
 * reset use them without null checks. A null result is stored as a placeholder object and turned
 * back into null on read.
 */
package de.welreren.rs.core.cache;

import org.apache.commons.logging.Log;
import org.apache.jcs.JCS;

public class JCSCacheGroup<T, E extends Exception> {
  
  /**
   * Placeholder cached in place of null; a real value equal to it, such as the string "null" under
   * the default, also reads back as null.
   */
  private Object unknown = "null";
  private String group = "id";
  private JCS cache;
  private Log log;
  private ExceptionFactory<E> factory;
  private String tag;
  
  /**
   * Clears the entire cache region, not only this group, and swallows any failure so shutdown
   * never throws.
   */
  public void stop() {
    try {
      reset();
    } catch (Exception e) {
      // ignore
    }
  }
  
  public JCSCacheGroup<T, E> tag(String aTag) {
    this.tag = aTag;
    return this;
  }
  
  public JCSCacheGroup<T, E> factory(ExceptionFactory<E> aFactory) {
    this.factory = aFactory;
    return this;
  }
  
  public JCSCacheGroup<T, E> log(Log aLog) {
    this.log = aLog;
    return this;
  }
  
  public JCSCacheGroup<T, E> cache(JCS aCache) {
    this.cache = aCache;
    return this;
  }
  
  public JCSCacheGroup<T, E> group(String aCacheGroup) {
    this.group = aCacheGroup;
    return this;
  }
  
  public JCSCacheGroup<T, E> unknown(Object aNullResultCache) {
    this.unknown = aNullResultCache;
    return this;
  }
  
  /**
   * Turns a stored value back into a result: the placeholder becomes null, and anything else is
   * cast unchecked to T, so a wrong type surfaces only where the caller uses it.
   */
  @SuppressWarnings("unchecked")
	private T objectToResult(String aKey, Object aResult) {
    if (!unknown.equals(aResult)) {
      if (log.isDebugEnabled()) log.debug(tag + "[" + aKey + "] cache-hit");
      return (T) aResult;
    } else {
      if (log.isDebugEnabled()) log.debug(tag + "[" + aKey + "] cache-hit null");
      return null;
    }
  }

  /**
   * Builds the exception thrown by put, get, remove and reset from a message naming the tag and
   * key, plus the underlying cause.
   */
  public interface ExceptionFactory<E extends Exception> {
    
    E create(String aMessage, Throwable aCause);
  }
  
  public T put(String aKey, T aResult) throws E {
    try {
      if (log.isDebugEnabled()) log.debug("caching the " + tag + "[" + aKey + "]");
      // Returns the argument unchanged, so a caller can cache a freshly loaded value and return it
      // in one expression.
      cache.putInGroup(aKey, group, (aResult != null) ? aResult : unknown);
      return aResult;
    } catch (Exception e) {
      throw factory.create("can't add " + tag + "[" + aKey + "] to the cache", e);
    }
  }
  
	public T get(String aID) throws E {
    try {
      // On a miss getFromGroup gives null, which is not the placeholder, so get returns null both
      // for a miss and for a cached null.
      return objectToResult(aID, cache.getFromGroup(aID, group));
    } catch (Exception e) {
      throw factory.create("can't get " + tag + "[" + aID + "] from cache", e);
    }
	}

	public void remove(String aID) throws E {
    try {
      // Removes the key only within this group.
      cache.remove(aID, group);
    } catch (Exception e) {
      throw factory.create("can't add remove " + tag + "[" + aID + "] from cache", e);
    }
	}
	
	public void reset() throws E {	  
    try {
      cache.clear();
    } catch (Exception e) {
      throw factory.create("can't add reset " + tag + " cache", e);
    }
	}  
}
