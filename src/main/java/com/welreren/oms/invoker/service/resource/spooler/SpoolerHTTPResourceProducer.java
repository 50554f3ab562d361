/*
 * Uploads one file to the spooler's upload-job-data endpoint and then commits or rolls it back
 * with a token. transfer sends the file in a signed multipart POST and keeps the token the server
 * returns as the response body. commit or rollback then send that token back with a signed action
 * parameter in the URL. Four boolean flags hold the lifecycle: transfer succeeds at most once, and
 * at most one of commit or rollback succeeds. interrupt aborts a running transfer and refuses
 * later transfer and commit. The endpoint, job ids, folder and systemID are fields of the abstract
 * parent, set before transfer. Each request releases its connection in a finally block.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPResourceProducer extends AbstractSpoolerHTTPResourceProducer {

  private Log log = LogFactory.getLog("eoms.invoker.by-parts-http-resource-producer");

  /**
   * Once rollbackMarked or commitMarked is true, every further transfer, commit, interrupt or
   * rollback throws IllegalStateException.
   */
  private boolean rollbackMarked = false;
  private boolean commitMarked = false;
  /**
   * Set only after a transfer answered with a status below 400. commit requires it, and rollback
   * contacts the server only when it is set.
   */
  private boolean transferMarked = false;
  /**
   * Blocks transfer and commit, but rollback is still allowed after an interrupt.
   */
  private boolean interrupted = false;

  /**
   * Kept in a field so interrupt can call abort on a request that is still executing. After
   * transfer finishes, it still refers to the completed request.
   */
  private PostMethod fileTransfer;
  /**
   * Name of the sent file, reported in the locator that commit returns.
   */
  private String dataFilename;

  /**
   * Response body of the successful transfer. It identifies the upload in the commit and rollback
   * requests.
   */
  private String token;

  /**
   * Only the HTTP client and signature service are set here. The endpoint and job fields come
   * later through the parent's setters.
   */
  public SpoolerHTTPResourceProducer(
      HttpClient aHttpClient, SecureSignatureService aSecureSignatureService) {
    httpClient = aHttpClient;
    signatureService = aSecureSignatureService;
  }

  /**
   * Needs a successful transfer and no earlier rollback, commit or interrupt. The returned locator
   * names this system and the file sent by transfer.
   */
  @Override
  public ResourceLocator commit() throws IOException, IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    } else if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    } else if (interrupted) {
      throw new IllegalStateException("producer already interrupted");
    }
    // Stays null if a check or signing fails, so the finally block has nothing to release.
    PostMethod fileCommit = null;
    try {
      if (!transferMarked) {
        throw new IllegalStateException("data not transfered");
      }
      Map<String, String> parameters = new HashMap<>();
      parameters.put("action", "commit");
      parameters.put("token", token);
      try {
        // The signature covers action and token, because it is computed before the signature entry
        // is added. A signing failure is rethrown as IOException.
        parameters.put("signature", signatureService.getToken(parameters).getSignatureWithHeader());
      } catch (Exception e) {
        throw new IOException(e.getMessage(), e);
      }
      String url = protocol + "://" + host + ":" + port + "/oms/eoms/upload-job-data";
      if (parameters.size() > 0) {
        url += "?";
      }
      // The first entry follows the '?' directly and later entries get '&'. For example,
      // action=commit, token=T and signature=S give
      // ...upload-job-data?action=commit&token=T&signature=S, in whatever order the HashMap
      // iterates.
      for (Map.Entry<String, String> next : parameters.entrySet()) {
        if (url.charAt(url.length() - 1) != '?') {
          url += "&";
        }
        url += next.getKey() + "=" + next.getValue();
      }
      fileCommit = new PostMethod(url);
      int status = httpClient.executeMethod(fileCommit);
      // Any 4xx or 5xx status fails the commit while commitMarked stays false, so commit can be
      // called again or rollback used instead.
      if (status >= 400) {
        throw new IllegalStateException(
            "Commit failed for token[" + token + "], response=(" + status + ") : " + fileCommit.getStatusText());
      }
      commitMarked = true;
      log.debug("committed token[" + token + "]");
      // Built from the parent's infoJob and spoolJob and the transferred file name, and tagged
      // with this producer's systemID.
      return new SpoolerHTTPResourceLocator(infoJob, spoolJob, dataFilename).system(systemID);
    } finally {
      if (fileCommit != null) {
        try {
          // Errors while releasing are swallowed so they cannot replace the returned locator or
          // the exception already in flight.
          fileCommit.releaseConnection();
        } catch (Throwable t) {
          ;
        }
      }
    }
  }

  @Override
  public void interrupt() throws IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    } else if (commitMarked) {
      throw new IllegalStateException("producer already marked as committed");
    }
    // The flag is set before the abort, so a transfer started later is refused even when no
    // request exists yet.
    interrupted = true;
    if (fileTransfer != null) {
      fileTransfer.abort();
    }
  }

  public void rollback() throws IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    } else if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }
    // Set before contacting the server, so the producer counts as rolled back, and commit is
    // refused, even if the server call fails.
    rollbackMarked = true;

    PostMethod fileRollback = null;
    try {
      // Without a transfer there is no token, so the rollback is only local.
      if (transferMarked) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("action", "rollback");
        parameters.put("token", token);
        try {
          parameters.put("signature", signatureService.getToken(parameters).getSignatureWithHeader());
        } catch (Exception e) {
          throw new IOException(e.getMessage(), e);
        }
        String url = protocol + "://" + host + ":" + port + "/oms/eoms/upload-job-data";
        if (parameters.size() > 0) {
          url += "?";
        }
        for (Map.Entry<String, String> next : parameters.entrySet()) {
          if (url.charAt(url.length() - 1) != '?') {
            url += "&";
          }
          url += next.getKey() + "=" + next.getValue();
        }
        fileRollback = new PostMethod(url);
        int status = httpClient.executeMethod(fileRollback);
        if (status >= 400) {
          throw new IOException(
              "rollback failed for token[" + token + "], response=(" + status + ") : " + fileRollback.getStatusText());
        }
        log.debug("rolled back token[" + token + "]");
      }
    } catch (IOException e) {
      // I/O, signing and status failures are logged as warnings and not rethrown, so callers
      // cannot tell whether the server discarded the upload.
      log.warn(e.getMessage(), e);
    } finally {
      if (fileRollback != null) {
        try {
          fileRollback.releaseConnection();
        } catch (Throwable t) {
          ;
        }
      }
    }
  }

  @Override
  public void transfer(File aFile) throws IOException, IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    } else if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    } else if (interrupted) {
      throw new IllegalStateException("producer already interrupted");
    } else if (transferMarked) {
      throw new IllegalStateException("producer already marked as transfer-complete");
    }
    try {
      // Assigned before the request, so it holds this name even if the transfer fails.
      dataFilename = aFile.getName();
      Map<String, String> urlParameters = new HashMap<>();
      // The URL carries only the action and its signature. The job fields travel in the multipart
      // body.
      urlParameters.put("action", "transfer");
      try {
        urlParameters.put(
            "signature", signatureService.getToken(urlParameters).getSignatureWithHeader());
      } catch (Exception e) {
        throw new IOException(e.getMessage(), e);
      }
      String url = protocol + "://" + host + ":" + port + "/oms/eoms/upload-job-data";
      if (urlParameters.size() > 0) {
        url += "?";
      }
      for (Map.Entry<String, String> next : urlParameters.entrySet()) {
        if (url.charAt(url.length() - 1) != '?') {
          url += "&";
        }
        url += next.getKey() + "=" + next.getValue();
      }
      fileTransfer = new PostMethod(url);
      Map<String, String> multiPartParameters = new HashMap<>();
      multiPartParameters.put("info-job-id", infoJob);
      multiPartParameters.put("job-id", spoolJob);
      multiPartParameters.put("file", dataFilename);
      multiPartParameters.put("folder", folder);

      // The merged map holds action, the URL's signature, info-job-id, job-id, file and folder.
      // The body signature below therefore also covers the URL signature.
      Map<String, String> allParameters = new HashMap<>(urlParameters);
      allParameters.putAll(multiPartParameters);

      // Four string fields plus the body signature and the file make six parts.
      Part[] parts = new Part[multiPartParameters.size() + 2];
      int i = 0;
      for (Map.Entry<String, String> next : multiPartParameters.entrySet()) {
        parts[i++] = new StringPart(next.getKey(), next.getValue());
      }

      try {
        parts[i++] =
            new StringPart("signature", signatureService.getToken(allParameters).getSignatureWithHeader());
      } catch (Exception e) {
        throw new IOException(e.getMessage(), e);
      }
      // The part is named after the file itself and sent as application/octet-stream with no
      // charset.
      parts[i++] = new FilePart(aFile.getName(), aFile, "application/octet-stream", null);
      fileTransfer.setRequestEntity(new MultipartRequestEntity(parts, fileTransfer.getParams()));
      log.debug("file-transfer started: file[" + aFile.getAbsolutePath() + "]");
      // Blocks until the server answers. If interrupt aborts the request meanwhile, this call
      // fails and transferMarked stays false.
      int status = httpClient.executeMethod(fileTransfer);
      if (status >= 400) {
        // A failed status leaves transferMarked false, so transfer may be retried with a new
        // request.
        throw new IllegalStateException(
            "Transfer failed for file[" + aFile.getAbsolutePath() + "], response=(" + status + ") : " + fileTransfer.getStatusText());
      }
      // The body is read before the finally block releases the connection, because it cannot be
      // read afterwards.
      token = fileTransfer.getResponseBodyAsString();
      transferMarked = true;
      log.debug("file-transfer complete: file[" + aFile.getAbsolutePath() + "], token[" + token + "]");
    } finally {
      if (fileTransfer != null) {
        try {
          fileTransfer.releaseConnection();
        } catch (Throwable t) {
          ;
        }
      }
    }
  }
}
