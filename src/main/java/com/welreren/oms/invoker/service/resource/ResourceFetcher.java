/*
 * Copies a resource to a local file with retries, and releases that copy afterwards.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.IOException;

public interface ResourceFetcher {

  FetchedResource fetch(int aRetries, int aRetryInterval) throws IOException;
  void release(FetchedResource aResource) throws IOException;

}
