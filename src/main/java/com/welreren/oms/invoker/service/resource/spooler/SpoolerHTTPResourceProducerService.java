/*
 * Creates one spooler HTTP producer per job. It reads the job ids, folder and producer kind from
 * the hints' properties and picks the single-request producer or the by-parts producer. It then
 * copies this service's endpoint, system id, HTTP client and signature service into the new
 * producer. The setters configure the service beforehand, as the registry does.
 * createProducerServiceDescriptor publishes protocol, host and port under the type "spooler-http".
 * start and stop only log.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.resource.ResourceProducerHints;
import com.welreren.oms.invoker.service.resource.ResourceProducerService;
import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceProducerService implements ResourceProducerService {

  private Log log = LogFactory.getLog("eoms.invoker.spooler-http-resource-producer-service");

  /**
   * Defaults to "http" unless setProtocol is called.
   */
  private String protocol = "http";
  private String host;
  private int port;
  private String systemID;

  private HttpClient httpClient;
  private Integer chunkSize; // optional, if defined - for chunk uploads
  private SecureSignatureService signatureService;

  public SpoolerHTTPResourceProducerService() {
    super();
  }

  public ResourceProducer createProducer(ResourceProducerHints aHints) {
    String infoJob = aHints.getProperties().getProperty("oms.resource.spooler-http.infojob");
    String spoolJob = aHints.getProperties().getProperty("oms.resource.spooler-http.spooljob");
    String folder = aHints.getProperties().getProperty("oms.resource.spooler-http.folder");
    // Both job ids are required, and empty strings are rejected like missing ones. The folder may
    // be null.
    if (infoJob == null || infoJob.length() == 0) {
      throw new IllegalArgumentException("info-job is not defined");
    } else if (spoolJob == null || spoolJob.length() == 0) {
      throw new IllegalArgumentException("spool-job is not defined");
    }
    // Only "spooler-http" and "spooler-http-by-parts" are accepted. Any other value, or none,
    // throws IllegalArgumentException.
    String resourceProducerPropertyValue =
        aHints.getProperties().getProperty("oms.resource.producer");

    AbstractSpoolerHTTPResourceProducer producer;
      if ("spooler-http".equals(resourceProducerPropertyValue)) {
          producer = new SpoolerHTTPResourceProducer(httpClient, signatureService);
      } else if ("spooler-http-by-parts".equals(resourceProducerPropertyValue)) {
          Map<String, Object> configParams = new HashMap<>();
          // Retry settings are copied as raw objects from the hints' properties, so a missing key
          // stores null in the map.
          configParams.put("eoms.service.resource.spooler.upload-by-parts.max-attempts", aHints
                  .getProperties()
                  .get("eoms.service.resource.spooler.upload-by-parts.max-attempts"));
          configParams.put("eoms.service.resource.spooler.upload-by-parts.retry-interval", aHints
                  .getProperties()
                  .get("eoms.service.resource.spooler.upload-by-parts.retry-interval"));
          // Without a configured chunk size the key is left out of the map altogether.
          if (chunkSize != null) {
              // Используем установленное значение
              configParams.put("eoms.service.resource.spooler.upload-by-parts.chunk-size", chunkSize);
          }
          producer = new SpoolerHTTPPartsResourceProducer(httpClient, signatureService, configParams);
      } else {
          throw new IllegalArgumentException("resource producer not found [" + resourceProducerPropertyValue + "]");
      }
    // Runs for both producer kinds. The HTTP client and signature service are set again even
    // though the constructors already received them.
    producer.setHost(host);
    producer.setPort(port);
    producer.setProtocol(protocol);
    producer.setInfoJob(infoJob);
    producer.setSpoolJob(spoolJob);
    producer.setFolder(folder);
    producer.setSystemID(systemID);
    producer.setHttpClient(httpClient);
    producer.setSignatureService(signatureService);
    return producer;
  }

  /**
   * The port becomes text, so 8080 is published as "8080". The descriptor is keyed by systemID
   * with the fixed type "spooler-http".
   */
  public ResourceProducerServiceDescriptor createProducerServiceDescriptor() {
    Map<String, String> props = new HashMap<>();
    props.put("protocol", protocol);
    props.put("host", host);
    props.put("port", String.valueOf(port));
    return new ResourceProducerServiceDescriptor(systemID, "spooler-http", props);
  }

  public void setSignatureService(SecureSignatureService aSignatureService) {
    signatureService = aSignatureService;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  public void setHost(String aHost) {
    host = aHost;
  }

  public void setPort(int aPort) {
    port = aPort;
  }

  public void setProtocol(String aProtocol) {
    protocol = aProtocol;
  }

  public void setSystemID(String aSystemID) {
    systemID = aSystemID;
  }

  public void start() throws Exception {
    log.info(
        "started: id[" + systemID + "] protocol[" + protocol + "] host[" + host + "] port[" + port + "]");
  }

  public void stop() {
    log.info(
        "stopped: id["
            + systemID
            + "] protocol["
            + protocol
            + "] host["
            + host
            + "] port["
            + port
            + "]");
  }

  /**
   * Passing null means no chunk-size entry reaches a by-parts producer.
   */
  public void setChunkSize(Integer aChunkSize) {
    this.chunkSize = aChunkSize;
  }
}
