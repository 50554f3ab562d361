/*
 * Builds the spooler HTTP producer and consumer services for one system id from its configuration
 * properties. Every service built here gets the same signature service. Each create method returns
 * null unless containsKeys finds the protocol, host and port keys for that system. Otherwise it
 * copies them into a new service: the producer also gets the inherited HTTP client and an optional
 * chunk size, while the consumer needs no client.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.AbstractResourceServiceRegistry;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceServiceRegistry extends AbstractResourceServiceRegistry {

  private Log log = LogFactory.getLog("eoms.invoker.spooler-http-resource-registry");

  /**
   * Must be set before the create methods run, or the services receive null.
   */
  private SecureSignatureService signatureService;

  public SpoolerHTTPResourceServiceRegistry() {
    super();
  }

  protected Log log() {
    return log;
  }

  protected ResourceProducerService createProducer(String aSystemID, Properties aProperties)
      throws Exception {
    if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) {
      return null;
    }
    SpoolerHTTPResourceProducerService service = new SpoolerHTTPResourceProducerService();
    service.setSystemID(aSystemID);
    service.setSignatureService(signatureService);
    service.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
    service.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
    // Integer.parseInt turns a non-numeric port into a NumberFormatException that leaves
    // createProducer.
    service.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
    service.setHttpClient(httpClient);
    // Получаю все свойства системы
    Properties eomsProperties = getPropertiesProvider().getProperties();
    // The chunk size comes from the provider's global properties, not the per-system aProperties,
    // so every spooler HTTP producer service gets the same value. A non-String value fails the
    // cast, and non-numeric text fails parseInt.
    String chunkSizeProperty = (String)eomsProperties.get("eoms.service.resource.spooler.upload-by-parts.chunk-size");
    if(chunkSizeProperty != null) {
        // Устанавливаю как целое число
        service.setChunkSize(Integer.parseInt(chunkSizeProperty));
    }
    return service;
  }

  protected ResourceConsumerService createConsumer(String aSystemID, Properties aProperties)
      throws Exception {
    if (!containsKeys(aProperties, aSystemID, "protocol", "host", "port")) {
      return null;
    }
    // No HTTP client is given, because the consumer only builds URLs and never sends requests
    // itself.
    SpoolerHTTPResourceConsumerService service = new SpoolerHTTPResourceConsumerService();
    service.setSystemID(aSystemID);
    service.setProtocol(aProperties.getProperty(getFullPropertyKey(aSystemID, "protocol")));
    service.setHost(aProperties.getProperty(getFullPropertyKey(aSystemID, "host")));
    // As for the producer, a non-numeric port throws NumberFormatException.
    service.setPort(Integer.parseInt(aProperties.getProperty(getFullPropertyKey(aSystemID, "port"))));
    service.setSignatureService(signatureService);
    return service;
  }

  public void setSignatureService(SecureSignatureService aSignatureService) {
    signatureService = aSignatureService;
  }
}
