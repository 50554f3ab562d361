/*
 * Builds the properties a downloader needs to fetch spooler job data over HTTP for a
 * SpoolerHTTPResourceLocator. These are a download URL assembled from the configured protocol,
 * host and port, a POST flag, and a map of signed POST fields. The setters must configure the
 * endpoint and the signature service before getResourceProperties is called. start and stop only
 * log the configuration. delete and getMD5 always throw UnsupportedOperationException.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceConsumerService implements ResourceConsumerService {

  private Log log = LogFactory.getLog("eoms.invoker.spooler-http-resource-consumer-service");

  /**
   * Defaults to "http" unless setProtocol is called.
   */
  private String protocol = "http";
  private String host;
  /**
   * Stays 0 if setPort is never called, and the URL then contains ":0".
   */
  private int port;
  private String systemID;
  /**
   * Must be set before getResourceProperties. If it is null, the NullPointerException from
   * getToken is caught and wrapped into ResourceConsumerServiceException.
   */
  private SecureSignatureService signatureService;

  public SpoolerHTTPResourceConsumerService() {
    super();
  }

  public void delete(ResourceLocator aResource) throws ResourceConsumerServiceException {
    throw new UnsupportedOperationException();
  }

  public String getMD5(ResourceLocator aResource) throws ResourceConsumerServiceException {
    throw new UnsupportedOperationException();
  }

  public ResourceProperties getResourceProperties(ResourceLocator aResource)
      throws ResourceConsumerServiceException {
    if (aResource == null) {
      throw new IllegalArgumentException("resource-locator can not be NULL");
    }
    try {
      // A locator of any other type throws ClassCastException, which the catch below wraps like
      // every other failure in this block.
      SpoolerHTTPResourceLocator resource = (SpoolerHTTPResourceLocator) aResource;
      ResourceProperties resourceProperties = new ResourceProperties();
      resourceProperties.put(
          "url", new URL(protocol + "://" + host + ":" + port + "/oms/eoms/download-job-data"));
      resourceProperties.put("http-post", true);

      // The file-name property is only added when a name exists, but the "file" POST field below
      // is added even when it is null.
      if (resource.getFileName() != null) {
        resourceProperties.put("file-name", resource.getFileName());
      }

      Map<String, String> postProperties = new HashMap<>();
      postProperties.put("info-job-id", resource.getInfoJob());
      postProperties.put("job-id", resource.getSpoolJob());
      postProperties.put("file", resource.getFileName());

      // The signature is computed while the map holds only the three job fields, so those fields
      // are what it covers. It must therefore be added after them.
      postProperties.put(
          "signature", signatureService.getToken(postProperties).getSignatureWithHeader());

      resourceProperties.put("post-properties", postProperties);
      return resourceProperties;
    } catch (Throwable t) {
      // The message includes the locator's string form. The null check above is outside the try,
      // so a null locator surfaces as IllegalArgumentException instead.
      throw new ResourceConsumerServiceException("can not get resource's properties: " + aResource, t);
    }
  }

  public void setSignatureService(SecureSignatureService aSignatureService) {
    signatureService = aSignatureService;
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
}
