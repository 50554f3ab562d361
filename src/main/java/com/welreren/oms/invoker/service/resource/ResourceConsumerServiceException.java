/*
 * Checked exception for failed consumer-service operations, carrying a message and optionally a
 * cause. ResourceFetcherImpl wraps it in IOException.
 */
package com.welreren.oms.invoker.service.resource;

public class ResourceConsumerServiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public ResourceConsumerServiceException(String aMessage) {
    super(aMessage);
  }

  public ResourceConsumerServiceException(String aMessage, Throwable aThrowable) {
    super(aMessage, aThrowable);
  }

}
