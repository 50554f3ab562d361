/*
 * Serializable pair of a file's href and type, with setters that return this so addFile can build
 * one in a single chained expression.
 */
package com.welreren.oms.invoker.service.worker.process.rcml.rw;

import java.io.Serializable;

public class RWResponseFile implements Serializable {
  private static final long serialVersionUID = 1L;
  private String href;
  private String type;
  public String getHref() {
    return href;
  }
  public void setHref(String aHref) {
    href = aHref;
  }
  public String getType() {
    return type;
  }
  public void setType(String aType) {
    type = aType;
  }
  public String toString() {
    return "href[" + href + "] type[" + type + "]";
  }
  /**
   * Returns this so it can be chained with type().
   */
  public RWResponseFile href(String aHref) {
    setHref(aHref);
    return this;
  }

  public RWResponseFile type(String aType) {
    setType(aType);
    return this;
  }
}
