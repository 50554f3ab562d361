/*
 * Uploads one file to the storage endpoint and drives a one-shot lifecycle: transfer first, then
 * commit or rollback. transfer POSTs the file as multipart to /rest/v1/storage and keeps the "id"
 * from the JSON reply. commit turns that id into a locator tagged with the system ID, while
 * rollback sends a DELETE for the id, but only if a transfer completed. commit, interrupt,
 * rollback and transfer all throw IllegalStateException once the producer is committed or rolled
 * back. interrupted and fileTransfer are volatile because interrupt may run on another thread and
 * abort a POST that is still in progress.
 */
package com.welreren.oms.invoker.service.resource.eoms;

import com.google.gson.Gson;
import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.resource.ResourceProducer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EOMSResourceProducer
  implements ResourceProducer
{
  private Log log = LogFactory.getLog("eoms.invoker.eoms-resource-producer");
  private static final String MIME_TYPE = "application/octet-stream";
  private boolean rollbackMarked;
  private boolean commitMarked;
  private boolean transferMarked;
  /**
   * This flag blocks commit and transfer but not rollback.
   */
  private volatile boolean interrupted;
  private String systemID;
  private HttpClient httpClient;
  private volatile PostMethod fileTransfer;
  /**
   * The item ID is set only by a transfer that succeeded.
   */
  private String itemID;
  private String protocol = "http";
  private String host;
  private int port;

  /**
   * Commit needs a completed, uninterrupted transfer and can succeed only once. For example, item
   * "42" with system "s1" yields new EOMSResourceLocator("42").storage("s1").
   */
  public ResourceLocator commit()
    throws IllegalStateException
  {
    if (this.rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }
    if (this.commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }
    if (this.interrupted) {
      throw new IllegalStateException("producer already interrupted");
    }
    if (!this.transferMarked) {
      throw new IllegalStateException("data not transfered");
    }

    this.commitMarked = true;
    return new EOMSResourceLocator(this.itemID).storage(this.systemID);
  }

  public void interrupt() throws IllegalStateException {
    if (this.rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }
    if (this.commitMarked) {
      throw new IllegalStateException("producer already marked as committed");
    }
    // The flag is set before the abort, so a transfer that has not yet created its request stops
    // at its own interrupted check. Repeated calls are allowed.
    this.interrupted = true;
    if (this.fileTransfer != null)
      this.fileTransfer.abort();
  }

  public void rollback()
    throws IllegalStateException
  {
    if (this.rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }
    if (this.commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }

    // Rollback is marked before the DELETE runs, so a failed DELETE still leaves the producer
    // rolled back. With no completed transfer, marking is all that happens.
    this.rollbackMarked = true;
    DeleteMethod fileRollback = null;
    try {
      if (this.transferMarked) {
        fileRollback = new DeleteMethod(getURL() + "/" + this.itemID);
        int status = this.httpClient.executeMethod(fileRollback);
        if (status >= 400) {
          throw new IOException("rollback failed for item-id[" + this.itemID + "], response=(" + status + ") : " + fileRollback.getStatusText());
        }
        this.log.debug("rolled back item-id[" + this.itemID + "]");
      }
    } catch (IOException e) {
      // IOExceptions and statuses of 400 or more are logged as warnings, not rethrown.
      this.log.warn(e.getMessage(), e);
    } finally {
      silentlyRelease(fileRollback);
    }
  }

  public void transfer(File aFile)
    throws IOException, IllegalStateException
  {
    if (this.rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }
    if (this.commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }
    if (this.interrupted) {
      throw new IllegalStateException("producer already interrupted");
    }
    if (this.transferMarked) {
      throw new IllegalStateException("producer already marked as transfer-complete");
    }
    try {
      // The request is published before the interrupted check. An interrupt arriving after this
      // point finds a request to abort, and one arriving before it is caught by the check.
      this.fileTransfer = new PostMethod(getURL());
      if (this.interrupted) {
        throw new IllegalStateException("producer already interrupted");
      }
      // The file goes in a single part named "data" with an octet-stream content type and no
      // charset.
      Part[] parts = { new FilePart("data", aFile, "application/octet-stream", null) };

      this.fileTransfer.setRequestEntity(new MultipartRequestEntity(parts, this.fileTransfer.getParams()));
      this.log.debug("file-transfer started: file[" + aFile.getAbsolutePath() + "]");
      int status = this.httpClient.executeMethod(this.fileTransfer);
      if (status >= 400) {
        // A status of 400 or more is reported as IllegalStateException, unlike the IOException
        // used for a bad reply body.
        throw new IllegalStateException("Transfer failed for file[" + aFile.getAbsolutePath() + "], response=(" + status + ") : " + this.fileTransfer.getStatusText());
      }

      HashMap data = (HashMap)new Gson().fromJson(this.fileTransfer.getResponseBodyAsString(), HashMap.class);
      // The reply must be a JSON object whose "id" is a string. A null body, a missing key, or a
      // numeric id (which Gson parses as Double) all fail.
      Object id = (data == null) ? null : data.get("id");
      if (!(id instanceof String)) {
        throw new IOException("Transfer failed for file[" + aFile.getAbsolutePath() + "], response=(" + status + ") : no item-id in response");
      }
      this.itemID = ((String)id);
      // This is set only after the ID is stored, because commit and rollback both rely on it.
      this.transferMarked = true;
      this.log.debug("file-transfer complete: file[" + aFile.getAbsolutePath() + "], item-id[" + this.itemID + "]");
    } finally {
      // The reply body has already been read, so the connection is released in every case. The
      // field keeps the finished request, so a later interrupt aborts that one.
      silentlyRelease(this.fileTransfer);
    }
  }

  public void setSystemID(String aSystemID) {
    this.systemID = aSystemID;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    this.httpClient = aHttpClient;
  }

  public void setProtocol(String aProtocol) {
    this.protocol = aProtocol;
  }

  public void setHost(String aHost) {
    this.host = aHost;
  }

  public void setPort(int aPort) {
    this.port = aPort;
  }

  private String getURL() {
    // There is no trailing slash; rollback adds "/" and the item ID itself.
    return this.protocol + "://" + this.host + ":" + this.port + 
      "/rest/v1/storage";
  }

  /**
   * This is null-safe and ignores any Throwable from the release.
   */
  private void silentlyRelease(HttpMethodBase aMethod) {
    if (aMethod != null)
      try {
        aMethod.releaseConnection();
      }
      catch (Throwable e)
      {
      }
  }
}
