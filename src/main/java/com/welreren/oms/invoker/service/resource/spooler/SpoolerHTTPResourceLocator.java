/*
 * Locator for a file uploaded to the HTTP spooler, made of an info job, a spool job and a file
 * name, with an optional system part.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * A file uploaded to the HTTP spooler:
 * {@code spooler-http:[system@]<info job>:<spool job>:<file name>}.
 */
public class SpoolerHTTPResourceLocator extends ResourceLocator {
  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "spooler-http:";

  private String infoJob;
  private String spoolJob;
  private String fileName;

  public SpoolerHTTPResourceLocator(String aInfoJob, String aSpoolJob, String aFileName) {
    infoJob = aInfoJob;
    spoolJob = aSpoolJob;
    fileName = aFileName;
  }

  /**
   * Names the HTTP spooler system the file lies in.
   */
  public SpoolerHTTPResourceLocator system(String aSystemID) {
    // Returns this for chaining, so a system can be added right after construction.
    setSystem(aSystemID);
    return this;
  }

  public static SpoolerHTTPResourceLocator valueOf(String aLocator) {
    SpoolerHTTPResourceLocator locator = new SpoolerHTTPResourceLocator(null, null, null);
    // The first two fields end at the first two colons, and the file name keeps the rest:
    // "spooler-http:store2@info:spool:a:b.pdf" gives system "store2", info "info", spool "spool"
    // and file "a:b.pdf". Fewer than three fields fails in parse.
    String[] fields = parse(locator, aLocator, 3, false);
    locator.infoJob = fields[0];
    locator.spoolJob = fields[1];
    locator.fileName = fields[2];
    return locator;
  }

  public String getInfoJob() {
    return infoJob;
  }

  public String getSpoolJob() {
    return spoolJob;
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
    return new String[] {infoJob, spoolJob, fileName};
  }
}
