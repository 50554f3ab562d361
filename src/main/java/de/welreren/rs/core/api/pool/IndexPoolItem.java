/*
 * Pairs a pooled entry with its index in two final public fields; serializing an item fails unless
 * its entry is serializable too.
 */
package de.welreren.rs.core.api.pool;

import java.io.Serializable;

public class IndexPoolItem<T> implements Serializable {

  private static final long serialVersionUID = 1L;
  
  public final int index;
  
  public final T entry;
  
  public IndexPoolItem(T aEntry, int aIndex) {
    this.index = aIndex;
    this.entry = aEntry;
  }
}
