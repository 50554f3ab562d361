package com.welreren.oms.invoker.service.resource.eoms;

import com.google.gson.Gson;
import com.welreren.oms.invoker.service.resource.ResourceConsumerService;
import com.welreren.oms.invoker.service.resource.ResourceConsumerServiceException;
import com.welreren.oms.invoker.service.resource.ResourceInputStreamHandler;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceConsumerService
  implements ResourceConsumerService
{
  private Log log = LogFactory.getLog("eoms.invoker.eoms-resource-consumer-service");
  private String protocol = "http";
  private String host;
  private int port;
  private String systemID;
  private HttpClient httpClient;

  public void delete(ResourceLocator aResource)
    throws ResourceConsumerServiceException
  {
    // This throws UnsupportedOperationException directly, without wrapping it in
    // ResourceConsumerServiceException.
    throw new UnsupportedOperationException();
  }

  public String getMD5(ResourceLocator aResource)
    throws ResourceConsumerServiceException
  {
    throw new UnsupportedOperationException();
  }

  public ResourceProperties getResourceProperties(ResourceLocator aResource)
    throws ResourceConsumerServiceException
  {
    // This check sits outside the try, so a null locator surfaces as IllegalArgumentException
    // rather than being wrapped.
    if (aResource == null) {
      throw new IllegalArgumentException("resource-locator can not be NULL");
    }
    try
    {
      EOMSResourceLocator mRes = (EOMSResourceLocator)aResource;
      final URL url = new URL(this.protocol + "://" + this.host + ":" + this.port + 
        "/rest/v1/storage/" + mRes.getID());

      ResourceInputStreamHandler handler = new ResourceInputStreamHandler()
      {
        private static final long serialVersionUID = 1L;
        // This holds the single download request; once it is non-null, open has been called and
        // close has a connection to free.
        private GetMethod fileDownloadGet;

        public InputStream open() throws Exception {
          // A handler can be opened only once, and close does not reset this field, so reopening
          // fails even after close.
          if (this.fileDownloadGet != null) {
            throw new IllegalStateException("already opened");
          }
          this.fileDownloadGet = new GetMethod(url.toString());
          this.fileDownloadGet.setRequestHeader("Accept", "application/octet-stream");
          int status = EOMSResourceConsumerService.this.httpClient.executeMethod(this.fileDownloadGet);
          // Any status below 400, 3xx included, counts as success. On failure the request stays in
          // the field, so close can still release it.
          if (status < 400) {
            // The stream stays tied to the connection until close() releases it, so read it fully
            // before closing.
            return this.fileDownloadGet.getResponseBodyAsStream();
          }
          throw new IOException("download failed from url[" + url.toString() + "], response=(" + status + ") : " + this.fileDownloadGet.getStatusText());
        }

        public void close()
        {
          // This does nothing if open never created a request, and it swallows any Throwable from
          // the release, so close never throws.
          if (this.fileDownloadGet != null)
            try
            {
              this.fileDownloadGet.releaseConnection();
            }
            catch (Throwable e)
            {
            }
        }

        public String getFileName() throws Exception
        {
          // This request is separate from the download, so it works before, after or without open,
          // and the finally block always releases it.
          GetMethod fileGet = null;
          try {
            fileGet = new GetMethod(url.toString());
            fileGet.setRequestHeader("Accept", "application/json");
            int status = EOMSResourceConsumerService.this.httpClient.executeMethod(fileGet);
            if (status >= 400) {
              throw new IOException("obtaining metadata failed from url[" + url.toString() + "], response=(" + status + ") : " + fileGet.getStatusText());
            }

            // Gson maps the JSON object into a HashMap. An empty body (null map) or a missing
            // "filename" key ends in a NullPointerException on the next line.
            HashMap data = (HashMap)new Gson().fromJson(fileGet.getResponseBodyAsString(), HashMap.class);
            return data.get("filename").toString();
          } finally {
            if (fileGet != null)
              try
              {
                fileGet.releaseConnection();
              }
              catch (Throwable e)
              {
              }
          }
        }
      };
      // The built URL is also recorded on the handler under the key "url".
      handler.put("url", url);
      return handler;
    }
    catch (Throwable t) {
      // Every failure inside the try is wrapped here, including wrong locator types and
      // MalformedURLException from an unknown protocol.
      throw new ResourceConsumerServiceException("can not get resource's properties: " + aResource, t);
    }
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

  public void setHttpClient(HttpClient aHttpClient) {
    this.httpClient = aHttpClient;
  }

  public void start() throws Exception {
    // start and stop only log the current configuration.
    this.log.info("started: id[" + this.systemID + "] protocol[" + this.protocol + "] host[" + this.host + "] port[" + this.port + "]");
  }

  public void stop() {
    this.log.info("stopped: id[" + this.systemID + "] protocol[" + this.protocol + "] host[" + this.host + "] port[" + this.port + "]");
  }
}
