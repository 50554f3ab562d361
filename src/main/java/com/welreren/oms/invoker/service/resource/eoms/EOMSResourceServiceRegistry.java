/*
 * Creates producer and consumer services for one system ID from Properties. Each value is read
 * with a key built by getFullPropertyKey from the system ID and a short name. Both factory methods
 * return null when containsKeys reports that protocol, host or port is absent. Otherwise they
 * configure a new service and give it this registry's httpClient, so the producer and consumer for
 * a system share one client.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceServiceRegistry extends AbstractResourceServiceRegistry {
  private Log log = LogFactory.getLog("eoms.invoker.eoms-resource-registry");

  protected Log log()
  {
    return this.log;
  }

  protected ResourceProducerService createProducer(String aSystemID, Properties aProperties)
    throws Exception
  {
    if (!containsKeys(aProperties, aSystemID, new String[] { "protocol", "host", "port" })) {
      return null;
    }
    EOMSResourceProducerService service = new EOMSResourceProducerService();
    service.setSystemID(aSystemID);
    service.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
    service.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
    // A non-numeric port makes Integer.parseInt throw NumberFormatException, which leaves this
    // method as its declared Exception.
    service.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
    service.setHttpClient(this.httpClient);
    return service;
  }

  protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties)
    throws Exception
  {
    if (!containsKeys(aProperties, aSystemID, new String[] { "protocol", "host", "port" })) {
      return null;
    }
    EOMSResourceConsumerService service = new EOMSResourceConsumerService();
    service.setSystemID(aSystemID);
    service.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
    service.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
    service.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
    // The consumer receives the same HttpClient instance as the producer built above.
    service.setHttpClient(this.httpClient);
    return service;
  }
}
