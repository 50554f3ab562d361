package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;

/**
 * A file in a spooler directory: {@code spooler:[system@]<data home>:<file name>}. The file name
 * starts after the last colon, so the data home may hold colons.
 */
public class SpoolerResourceLocator extends ResourceLocator {
  private static final long serialVersionUID = 1L;

  public static final String PREFIX = "spooler:";

  private String dataHome;
  private String fileName;

  public SpoolerResourceLocator(String aDataHome, String aFileName) {
    dataHome = aDataHome;
    fileName = aFileName;
  }

  public static SpoolerResourceLocator valueOf(String aLocator) {
    SpoolerResourceLocator locator = new SpoolerResourceLocator(null, null);
    String[] fields = parse(locator, aLocator, 2, true);
    locator.dataHome = fields[0];
    locator.fileName = fields[1];
    return locator;
  }

  public String getDataHome() {
    return dataHome;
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
    return new String[] {dataHome, fileName};
  }
}
