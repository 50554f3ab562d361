/*
 * Holds one storage endpoint's settings and the shared HttpClient, and hands out a new upload
 * producer configured from them on each createProducer call. It also builds a descriptor that
 * publishes the system ID, the type "eoms", and protocol, host and port as string properties.
 * start and stop only log the configuration.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceProducerService
  implements ResourceProducerService
{
  private Log log = LogFactory.getLog("eoms.invoker.eoms-resource-producer-service");
  private String protocol = "http";
  private String host;
  private int port;
  private String systemID;
  private HttpClient httpClient;

  /**
   * The hints are ignored. Each producer gets copies of the current settings in its own fields, so
   * later setter calls here do not change producers already handed out, although the HttpClient
   * instance is shared.
   */
  public ResourceProducer createProducer(ResourceProducerHints aHints)
  {
    EOMSResourceProducer producer = new EOMSResourceProducer();
    producer.setHost(this.host);
    producer.setPort(this.port);
    producer.setProtocol(this.protocol);
    producer.setSystemID(this.systemID);
    producer.setHttpClient(this.httpClient);
    return producer;
  }

  public ResourceProducerServiceDescriptor createProducerServiceDescriptor()
  {
    Map properties = new HashMap();
    properties.put("protocol", this.protocol);
    properties.put("host", this.host);
    // The port is stored as text; for example, 8080 becomes "8080".
    properties.put("port", String.valueOf(this.port));
    return new ResourceProducerServiceDescriptor(this.systemID, "eoms", properties);
  }

  public void setHttpClient(HttpClient aHttpClient)
  {
    this.httpClient = aHttpClient;
  }

  public void setHost(String aHost) {
    this.host = aHost;
  }

  public void setPort(int aPort) {
    this.port = aPort;
  }

  public void setProtocol(String aProtocol) {
    this.protocol = aProtocol;
  }

  public void setSystemID(String aSystemID) {
    this.systemID = aSystemID;
  }

  public void start() throws Exception {
    this.log.info("started: id[" + this.systemID + "] protocol[" + this.protocol + "] host[" + this.host + "] port[" + this.port + "]");
  }

  public void stop() {
    this.log.info("stopped: id[" + this.systemID + "] protocol[" + this.protocol + "] host[" + this.host + "] port[" + this.port + "]");
  }
}
