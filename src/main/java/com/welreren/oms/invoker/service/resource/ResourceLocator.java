package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.service.resource.eoms.EOMSResourceLocator;
import com.welreren.oms.invoker.service.resource.local.LocalResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerHTTPResourceLocator;
import com.welreren.oms.invoker.service.resource.spooler.SpoolerResourceLocator;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names a resource in one of the storage systems. The string form is
 * {@code <prefix>[<system-id>@]<field>:<field>...}, for example {@code local:42:out.pdf} or
 * {@code spooler-http:store2@info:spool:out.pdf}; {@link #toString()} gives it and
 * {@link #valueOf(String)} reads it back. A destination is a locator without its last field.
 */
public abstract class ResourceLocator implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final Pattern SYSTEM = Pattern.compile("^([\\w.-]+)@(.*)$", Pattern.DOTALL);

  private String system;

  public static ResourceLocator valueOf(String aLocator) {
    if (aLocator.startsWith(SpoolerHTTPResourceLocator.PREFIX)) {
      return SpoolerHTTPResourceLocator.valueOf(aLocator);
    }
    if (aLocator.startsWith(SpoolerResourceLocator.PREFIX)) {
      return SpoolerResourceLocator.valueOf(aLocator);
    }
    if (aLocator.startsWith(EOMSResourceLocator.PREFIX)) {
      return EOMSResourceLocator.valueOf(aLocator);
    }
    if (aLocator.startsWith(LocalResourceLocator.PREFIX)) {
      return LocalResourceLocator.valueOf(aLocator);
    }
    throw new IllegalArgumentException("unknown resource locator[" + aLocator + "]");
  }

  /**
   * The system id, or the given default when the locator names none.
   */
  public String getSystem(String aDefault) {
    return (system == null || system.length() == 0) ? aDefault : system;
  }

  protected void setSystem(String aSystem) {
    system = aSystem;
  }

  protected abstract String getPrefix();

  protected abstract String[] getFields();

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getPrefix());
    if (system != null && system.length() > 0) {
      sb.append(system).append('@');
    }
    String[] fields = getFields();
    for (int i = 0; i < fields.length; i++) {
      sb.append(i > 0 ? ":" : "").append(fields[i]);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object aOther) {
    return aOther instanceof ResourceLocator && toString().equals(aOther.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  /**
   * Splits a locator of the given prefix into its fields and sets the system on the target. The
   * first fields end at the first colons; the last takes the rest, or, with aLastFromEnd, the
   * last field starts after the last colon and the first takes the rest.
   */
  protected static String[] parse(ResourceLocator aTarget, String aLocator, int aFieldCount, boolean aLastFromEnd) {
    String prefix = aTarget.getPrefix();
    if (!aLocator.startsWith(prefix)) {
      throw new IllegalArgumentException("resource locator[" + aLocator + "] does not start with " + prefix);
    }
    String rest = aLocator.substring(prefix.length());
    Matcher m = SYSTEM.matcher(rest);
    if (m.matches()) {
      aTarget.setSystem(m.group(1));
      rest = m.group(2);
    }
    String[] fields;
    if (aLastFromEnd && aFieldCount == 2) {
      int i = rest.lastIndexOf(':');
      fields = i < 0 ? new String[] {rest} : new String[] {rest.substring(0, i), rest.substring(i + 1)};
    } else {
      fields = rest.split(":", aFieldCount);
    }
    if (fields.length != aFieldCount) {
      throw new IllegalArgumentException("resource locator[" + aLocator + "] needs " + aFieldCount + " fields");
    }
    return fields;
  }
}
