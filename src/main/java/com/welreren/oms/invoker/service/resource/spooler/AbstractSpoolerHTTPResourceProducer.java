/*
 * Holds the connection and job settings shared by the spooler HTTP resource producers: a signature
 * service, an HTTP client, the target protocol, host and port, the info and spool job names, a
 * folder and a system ID. Each value is set through its setter, and subclasses read the protected
 * fields directly when they build requests, so the setters have to run first.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceProducer;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import org.apache.commons.httpclient.HttpClient;

abstract class AbstractSpoolerHTTPResourceProducer implements ResourceProducer {
  protected static final String MIME_TYPE = "application/octet-stream";
  protected SecureSignatureService signatureService;
  protected HttpClient httpClient;
  /**
   * Defaults to http. The string fields stay null and the port stays 0 until their setters run.
   */
  protected String protocol = "http";
  protected String host;
  protected int port;
  protected String infoJob;
  protected String spoolJob;
  protected String folder;
  protected String systemID;

  public void setSignatureService(SecureSignatureService aSignatureService) {
    signatureService = aSignatureService;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  public void setProtocol(String aProtocol) {
    protocol = aProtocol;
  }

  public void setHost(String aHost) {
    host = aHost;
  }

  public void setPort(int aPort) {
    port = aPort;
  }

  public void setInfoJob(String aInfoJob) {
    infoJob = aInfoJob;
  }

  public void setSpoolJob(String aSpoolJob) {
    spoolJob = aSpoolJob;
  }

  public void setFolder(String aFolder) {
    folder = aFolder;
  }

  public void setSystemID(String aSystemID) {
    systemID = aSystemID;
  }

}
