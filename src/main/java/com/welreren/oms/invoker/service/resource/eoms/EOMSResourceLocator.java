/*
 * Locator for one item in an EOMS storage; its single field is the item id, and the system part
 * names the storage.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * An item in an EOMS storage: {@code eoms:[storage@]<item id>}.
 */
public class EOMSResourceLocator extends ResourceLocator {
  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "eoms:";

  private String id;

  public EOMSResourceLocator(String aID) {
    id = aID;
  }

  public static EOMSResourceLocator valueOf(String aLocator) {
    EOMSResourceLocator locator = new EOMSResourceLocator(null);
    // With one field, the split limit of 1 keeps the whole rest, colons included: "eoms:s1@a:b"
    // gives system "s1" and id "a:b".
    locator.id = parse(locator, aLocator, 1, false)[0];
    return locator;
  }

  /**
   * Names the storage system the item lies in.
   */
  public EOMSResourceLocator storage(String aSystemID) {
    // Returns this for chaining: new EOMSResourceLocator("7").storage("s1") prints as "eoms:s1@7".
    setSystem(aSystemID);
    return this;
  }

  public String getID() {
    return id;
  }

  @Override
  protected String getPrefix() {
    return PREFIX;
  }

  @Override
  protected String[] getFields() {
    return new String[] {id};
  }
}
