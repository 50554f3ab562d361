/*
 * Chooses a producer service by the hint's RESOURCE_PRODUCER value, defaulting to "local", and
 * delegates producer creation to it. start and stop only log; they do not start or stop the
 * delegates.
 */
package com.welreren.oms.invoker.service.resource;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceProducerServiceFactory implements ResourceProducerService {

  private Log                               log      = LogFactory.getLog("eoms.invoker.resource-producer-service-factory");
  private Map<String, ResourceProducerService> services;

  public void setServices(Map<String, ResourceProducerService> aServices) {
    services = aServices;
  }

  public ResourceProducer createProducer(ResourceProducerHints aHints) {
    // For example, a hint of "eoms" picks the service registered under "eoms"; an unmapped key
    // throws IllegalArgumentException.
    String key = aHints.getProperties().getProperty(ResourceProducerHints.RESOURCE_PRODUCER, ResourceProducerHints.LOCAL_RESOURCE_PRODUCER);
    ResourceProducerService service = services.get(key);
    if (service == null)
      throw new IllegalArgumentException("unknown resource-producer: " + key);
    return service.createProducer(aHints);
  }

  public void start() throws Exception {
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  /**
   * This composite has no descriptor of its own, so the call always throws.
   */
  public ResourceProducerServiceDescriptor createProducerServiceDescriptor() throws Exception {
    throw new Exception("this method should not be used by composite producer services like factories");
  }

}
