/*
 * Exception for SystemService failures; each of its four constructors passes its message and cause
 * unchanged to the matching RSException constructor.
 */
package de.welreren.rs.core.api.system;

import de.welreren.rs.core.api.RSException;

public class SystemServiceException extends RSException {

  private static final long serialVersionUID = 1L;

  public SystemServiceException() {
    super();
  }
  public SystemServiceException(String aMessage) {
    super(aMessage);
  }
  public SystemServiceException(Throwable aT) {
    super(aT);
  }
  public SystemServiceException(String aMessage, Throwable aT) {
    super(aMessage, aT);
  }
}
