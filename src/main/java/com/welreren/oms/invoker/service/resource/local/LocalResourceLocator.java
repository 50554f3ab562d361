/*
 * Locator for a file in the local store, made of a numeric id and a file name, with an optional
 * system part.
 */
package com.welreren.oms.invoker.service.resource.local;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * A file in the local store: {@code local:[system@]<id>:<file name>}.
 */
public class LocalResourceLocator extends ResourceLocator {
  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "local:";

  private long id;
  private String fileName;

  public LocalResourceLocator(long aID, String aFileName) {
    id = aID;
    fileName = aFileName;
  }

  /**
   * An empty id, as in a destination, reads as 0.
   */
  public static LocalResourceLocator valueOf(String aLocator) {
    LocalResourceLocator locator = new LocalResourceLocator(0, null);
    String[] fields = parse(locator, aLocator, 2, false);
    // "local:42:out.pdf" gives id 42 and file "out.pdf". A non-numeric id throws
    // NumberFormatException, and "local:42" with no second field fails in parse.
    locator.id = fields[0].length() == 0 ? 0 : Long.parseLong(fields[0]);
    // The split limit of 2 lets the file name keep any further colons.
    locator.fileName = fields[1];
    return locator;
  }

  public long getID() {
    return id;
  }

  public String getFileName() {
    return fileName;
  }

  @Override
  protected String getPrefix() {
    return PREFIX;
  }

  @Override
  protected String[] getFields() {
    // The id is always written out, so an id of 0 prints as "local:0:name" and reads back as 0.
    return new String[] {String.valueOf(id), fileName};
  }
}
