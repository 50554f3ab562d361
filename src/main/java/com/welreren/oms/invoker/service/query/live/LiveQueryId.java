/*
 * Wraps an arbitrary key object as a serializable live query id whose equality and hash code come
 * entirely from the wrapped object.
 */
package com.welreren.oms.invoker.service.query.live;

import java.io.Serializable;

/**
 * Live query id.
 * 
 */
public class LiveQueryId implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private final Object id;
  
  public LiveQueryId(Object aID) {
    id = aID;
  }
  
  public Object getId() {
    return id;
  }
  
  @Override
  public boolean equals(Object aOther) {
    return aOther instanceof LiveQueryId && ((LiveQueryId)aOther).id.equals(id);
  }
  
  @Override
  public int hashCode() {
    return id.hashCode();
  }
  
  @Override
  public String toString() {
    // Prints the wrapped object's string with an LQ: prefix, e.g. id 42 gives LQ:42.
    return "LQ:" + id; 
  }
}
