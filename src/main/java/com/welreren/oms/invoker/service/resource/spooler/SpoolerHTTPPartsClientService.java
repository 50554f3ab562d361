/*
 * Uploads a file to the spooler service in chunks over HTTP. A multipart POST creates an upload
 * and returns its id, one PUT per chunk sends the bytes and gets back an MD5 to compare, and a
 * final PUT on the upload commits it. uploadFile runs these three steps in that order, and
 * abortUpload deletes an upload by id. Unless test mode is on, each request URL carries a
 * signature parameter, and the create form carries one too. Each running chunk PUT is registered
 * in a concurrent map keyed by part number, so interruptUpload can abort it from another thread.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import de.welreren.rs.core.util.MD5Util;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;

public class SpoolerHTTPPartsClientService {
  private HttpClient httpClient;
  private SecureSignatureService signatureService;
  //when set, requests are sent without signatures
  private boolean isTestMode = false;

  /**
   * Entries are added just before a chunk PUT executes and removed in a finally block once it
   * ends, so the map only holds PUTs that may still be running.
   */
  private final Map<Integer, PutMethod> activeFileTransfers = new ConcurrentHashMap<>();

  private Log log;

  public SpoolerHTTPPartsClientService(HttpClient ahttpClient, SecureSignatureService aSignatureService, Log aLog) {
    super();
    httpClient = ahttpClient;
    signatureService = aSignatureService;
    log = aLog;
  }

  private String getUrl(Map<String, String> aBaseUrlParams, String[] aPaths, Map<String, String> aUrlParams) {
    String protocol = aBaseUrlParams.get("protocol");
    String host = aBaseUrlParams.get("host");
    String port = aBaseUrlParams.get("port");

    if (protocol == null) {
      throw new IllegalArgumentException("invalid protocol url param");
    }
    if (host == null) {
      throw new IllegalArgumentException("invalid host url param");
    }
    if (port == null) {
      throw new IllegalArgumentException("invalid port url param");
    }

    String url = protocol + "://" + host + ":" + port;

    String path = String.join("/", aPaths);
    url += "/" + path;

    // The question mark is added only when there is at least one param, so an empty map gives a
    // URL that ends with the path.
    if (aUrlParams.size() > 0) {
      url += "?";
    }

    for (Map.Entry<String, String> next : aUrlParams.entrySet()) {
      // The last character shows whether this is the first pair, right after the question mark, or
      // a later pair that needs an ampersand before it.
      char chr = url.charAt(url.length() - 1);

      if (chr != '?') {
        url += "&";
      }
      url += next.getKey() + "=" + next.getValue();
    }

    return url;
  }

  /**
   * Each later step needs the upload id from the create step, and any failure propagates without
   * an abort being sent from here. Deleting a half-finished upload is left to the caller through
   * abortUpload. The method returns the upload id, not the commit result.
   */
  public String uploadFile(
          File aFile, Map<String, String> aBaseUrlParams
          , Map<String, String> aUploadParams, Map<String, Object> aConfigParams
  ) throws Exception {
    String uploadId = createUpload(aFile, aBaseUrlParams, aUploadParams);

    uploadParts(aFile, aBaseUrlParams, uploadId, aConfigParams);

    // The string returned by the commit is not used.
    commitUploadWithRetries(aBaseUrlParams, uploadId, aConfigParams);

    return uploadId;
  }

  /**
   * Adds a signature entry to the given map in place and returns the same map. The signature
   * service computes it over the map's current contents, and any failure from that service is
   * rethrown as an IOException. In test mode the map comes back unchanged. Every caller passes an
   * empty map, so the URL signature covers no other params.
   */
  private Map<String, String> withSignatureUrlParams(Map<String, String> aUrlParams) throws IOException {
    if (isTestMode) {
      return aUrlParams;
    }

    try {
      aUrlParams.put("signature", signatureService.getToken(aUrlParams).getSignatureWithHeader());
      return aUrlParams;
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Posts the upload params as multipart string parts and returns the response body as the new
   * upload id. A status of 400 or above throws IllegalStateException, and the connection is
   * released in every case.
   */
  public String createUpload(File aFile, Map<String, String> aBaseUrlParams, Map<String, String> aUploadParams)
          throws IOException, IllegalStateException {
    PostMethod postMethod = null;

    try {
      Map<String, String> urlParams = new HashMap<>();
      urlParams = withSignatureUrlParams(urlParams);
      String url = getUrl(aBaseUrlParams, new String[] { "oms", "eoms", "upload-job-data-by-parts" }, urlParams);

      postMethod = new PostMethod(url);

      // The form signature is computed over the URL params, which outside test mode already hold
      // the URL signature, merged with the upload params. An upload param with the same key
      // overrides the URL param.
      Map<String, String> allParameters = new HashMap<>(urlParams);
      allParameters.putAll(urlParams);
      allParameters.putAll(aUploadParams);

      // The array is sized to the upload params, plus one slot for the signature part when not in
      // test mode, so the loop and the signature step fill every slot.
      Part[] parts;
      if (isTestMode) {
        parts = new Part[aUploadParams.size()];
      } else {
        parts = new Part[aUploadParams.size() + 1];
      }

      int i = 0;
      for (Map.Entry<String, String> next : aUploadParams.entrySet()) {
        parts[i++] = new StringPart(next.getKey(), next.getValue());
      }

      if (!isTestMode) {
        try {
          parts[i++] = new StringPart(
                  "signature", signatureService.getToken(allParameters).getSignatureWithHeader()
          );
        } catch (Exception e) {
          throw new IOException(e.getMessage(), e);
        }
      }

      postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

      int status = httpClient.executeMethod(postMethod);
      if (status >= 400) {
        throw new IllegalStateException("Transfer failed for file[" + aFile.getAbsolutePath()
                + "], status-code[" + status + "], status-text[" + postMethod.getStatusText() + "]");
      }

      // The raw response body is taken as the upload id and is later used as a path segment for
      // the part, commit and abort URLs.
      String uploadId = postMethod.getResponseBodyAsString();
      log.debug("upload created, upload-id[" + uploadId + "]");

      return uploadId;
    } finally {
      releaseSilently(postMethod);
    }
  }

  /**
   * Returns the chunk size in bytes, defaulting to 1048576 (1 MiB) when the key is absent. A value
   * of another type fails the Integer cast.
   */
  private int getChunkSize(Map<String, Object> aConfigParams) {
    Integer chunkSize = (Integer) aConfigParams.get(SpoolerHTTPPartsContants.CHUNK_SIZE);
    if (chunkSize == null) {
      chunkSize = 1024 * 1024;
    }
    return chunkSize;
  }

  /**
   * Splits the file into {offset, size} pairs of at most chunkSize bytes, with the last pair
   * holding the remainder. Example: a 2500000-byte file with the default size gives {0,1048576},
   * {1048576,1048576} and {2097152,402848}. An empty file still yields one {0,0} pair, so one PUT
   * is sent for it. The chunk size must be positive for the offset to advance.
   */
  private List<long[]> createPartsBounds(File aFile, Map<String, Object> aConfigParams) throws IOException {
    List<long[]> partsBounds = new ArrayList<>();

    long chunkSize = getChunkSize(aConfigParams);

    long offset = 0;
    long fileLength = aFile.length();
    if (fileLength > 0) {
      while (offset < fileLength) { 
        long size = Math.min(chunkSize, fileLength - offset);

        partsBounds.add(new long[] { offset, size });

        offset += size;
      }
    } else {
      partsBounds.add(new long[] { 0L, 0L });
    }

    return partsBounds;
  }

  /**
   * Reads the chunk once and resends the same bytes on each attempt, sleeping retry-interval ms
   * between failures. The defaults are 1 attempt and 1000 ms. Only an IOException or an md5
   * mismatch is retried. An error status, or a PUT aborted by interruptUpload, leaves the loop at
   * once.
   */
  private void uploadPartWithRetry(
          File aFile, Map<String, String> aBaseUrlParams, String aUploadId, int aPartId
          , long[] aPartBounds, Map<String, Object> aConfigParams
  ) throws Exception {
    // getOrDefault applies the default only when a key is absent. Callers must therefore either
    // omit these keys or map them to Integers, because a key mapped to null unboxes to a
    // NullPointerException.
    int maxAttempts = (Integer) aConfigParams.getOrDefault(SpoolerHTTPPartsContants.MAX_ATTEMPTS, 1);
    int retriesInterval = (Integer) aConfigParams.getOrDefault(SpoolerHTTPPartsContants.RETRY_INTERVAL, 1000);

    byte[] partBuffer = getPartData(aFile, aPartBounds);

    log.debug("uploading part [" + aPartId + "]: [" + aPartBounds[0] + "/ " + aPartBounds[1] + "], file name `"
            + aFile.getName() + ", file size: " + aFile.length() + " / " + ((int) aFile.length()));

    // Example with maxAttempts 3: a false result on attempts 1 and 2 is logged and followed by a
    // pause each time, and a third false result throws. A true result ends the loop on any
    // attempt. When maxAttempts is below 1, the loop never runs, so no PUT is sent and no error is
    // raised.
    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
      boolean result = uploadPart(aBaseUrlParams, aUploadId, aPartId, partBuffer, aConfigParams);
      if (!result) {
        if (attempt < maxAttempts) {
          log.error("error in part upload -> retry, attempt[" + (attempt + 1) + "], maxAttempts[" + maxAttempts + "]");
          // An interrupt during the pause escapes as InterruptedException and ends the whole
          // upload.
          Thread.sleep(retriesInterval);
          continue;
        } else {
          log.error("cannot upload part with expected md5 (out of attempts), attempt["
                  + attempt + "], maxAttempts[" + maxAttempts + "]");
          throw new Exception("cannot upload part, uploadId[" + aUploadId + "], partId[" + aPartId + "]");
        }
      } else {
        log.debug("part uploaded, upload-id[" + aUploadId + "], part-id[" + aPartId + "]");
        break;
      }
    }
  }

  /**
   * Parts are sent one after another in file order and numbered from 1. The first part that fails
   * after its retries throws, so no later part is sent.
   */
  private void uploadParts(File aFile, Map<String, String> aBaseUrlParams, String aUploadId
          , Map<String, Object> aConfigParams) throws Exception {
    List<long[]> partsBounds = createPartsBounds(aFile, aConfigParams);

    int partId = 0;
    for (long[] partBounds : partsBounds) {
      partId++;

      uploadPartWithRetry(aFile, aBaseUrlParams, aUploadId, partId, partBounds, aConfigParams);
    }
  }

  /**
   * Reads size bytes starting at offset into a new buffer, opening the file again for each part.
   * The {0,0} pair of an empty file gives an empty buffer without opening the file. The int cast
   * holds because a part never exceeds chunkSize, which is itself an int. A single read call has
   * to return the full size, otherwise an IOException is thrown.
   */
  private byte[] getPartData(File aFile, long[] partBounds) throws IOException {
    byte[] buffer;

    long offset = partBounds[0];
    int size = (int) partBounds[1];

    if (offset == 0 && size == 0) {
      buffer = new byte[0];
    } else {
      buffer = new byte[size];

      try (InputStream input = new FileInputStream(aFile)) {
        input.skip(offset);

        int actualSize = input.read(buffer, 0, size);
        if (actualSize != size) {
          throw new IOException("cannot read [" + size + "] bytes from source file");
        }
      }
    }

    return buffer;
  }

  /**
   * Sends one chunk as the PUT body to .../upload-job-data-by-parts/{uploadId}/part/{partId}. It
   * then compares the string in the response body with the MD5 of the buffer, ignoring case. It
   * returns true on a match, and false on a mismatch or on an IOException that did not come from
   * an abort.
   */
  private boolean uploadPart(Map<String, String> aBaseUrlParams, String aUploadId, int aPartId
          , byte[] aPartBuffer, Map<String, Object> aConfigParams) throws Exception {
    PutMethod putMethod = null;

    try {
      Map<String, String> urlParams = new HashMap<>();
      urlParams = withSignatureUrlParams(urlParams);
      String url = getUrl(
              aBaseUrlParams
              , new String[] { "oms", "eoms", "upload-job-data-by-parts", aUploadId, "part", Integer.toString(aPartId) }
              , urlParams
      );

      putMethod = new PutMethod(url);

      String expectedPartMd5 = aPartBuffer.length > 0 ? MD5Util.md5(aPartBuffer) : MD5Util.md5(new byte[0]);

      // The entity writes the whole buffer in one call and reports the buffer length as its
      // content length. Because it is not repeatable, HttpClient does not resend the body itself;
      // retries come from uploadPartWithRetry with a new PutMethod.
      putMethod.setRequestEntity(
              new RequestEntity() {
                @Override
                public boolean isRepeatable() {
                  return false;
                }

                @Override
                public void writeRequest(OutputStream aOutputStream) throws IOException {
                  aOutputStream.write(aPartBuffer);
                }

                @Override
                public long getContentLength() {
                  return aPartBuffer.length;
                }

                @Override
                public String getContentType() {
                  return "octet-stream";
                }
              }
      );

      // The PUT is registered before it executes, so interruptUpload can abort it while it blocks.
      // The inner finally removes it whatever the outcome, before the outer finally releases the
      // connection.
      activeFileTransfers.put(aPartId, putMethod);
      log.debug("part upload started, uploadId[" + aUploadId + "], partId[" + aPartId + "], " + aPartBuffer.length
              + " bytes");
      try {
        try {
          int status = httpClient.executeMethod(putMethod);
          if (status >= 400) {
            throw new IllegalStateException("upload part failed for upload-id[" + aUploadId + "]" + ", part-id["
                    + aPartId + "], status-code[" + status + "], status-text[" + putMethod.getStatusText() + "]");
          }
          log.debug("part upload completed, uploadId[" + aUploadId + "], partId[" + aPartId + "]");

          String uploadedPartMd5 = putMethod.getResponseBodyAsString();

          boolean isOkResult = expectedPartMd5.equalsIgnoreCase(uploadedPartMd5);

          if (!isOkResult) {
            //a false result makes the caller retry the part transmission
            log.error("uploaded part md5[" + uploadedPartMd5 + "] differs from expected part md5[" + expectedPartMd5
                    + "], " + aPartBuffer.length + " bytes");
          }

          return isOkResult;
        } catch (IOException e) {
          // An abort from interruptUpload surfaces as an IOException. It is rethrown so the
          // aborted part is not retried, while any other IO failure returns false and triggers a
          // retry.
          if (putMethod.isAborted()) {
            throw e;
          }
          log.error("cannot upload part due to IO exception, uploadId[" + aUploadId + "], partId[" + aPartId + "]", e);
          return false;
        }
      } finally {
        activeFileTransfers.remove(aPartId);
      }
    } finally {
      releaseSilently(putMethod);
    }
  }

  /**
   * Any exception from commitUpload, including an error status, is retried, and the last one is
   * rethrown; an interrupt during the pause rethrows at once. The trailing null is reached only
   * when maxAttempts is below 1.
   */
  private String commitUploadWithRetries(Map<String, String> aBaseUrlParams, String aUploadId, Map<String, Object> aConfigParams) throws IOException {
    // Example with maxAttempts 2: a failed first commit is logged and followed by a pause of
    // retriesInterval ms, and a failed second commit is rethrown unchanged.
    int maxAttempts = (Integer) aConfigParams.getOrDefault(SpoolerHTTPPartsContants.MAX_ATTEMPTS, 1);
    int retriesInterval = (Integer) aConfigParams.getOrDefault(SpoolerHTTPPartsContants.RETRY_INTERVAL, 1000);

    for (int attempt = 1; attempt <= maxAttempts; attempt++) {

      try {
        String result = commitUpload(aBaseUrlParams, aUploadId);
        log.debug("upload commited, upload-id[" + aUploadId + "]");
        //on success return processing result
        return result;
      } catch (Exception e) {
        if (attempt < maxAttempts) {
          log.error("cannot commit upload -> retry, attempt[" + (attempt + 1) + "], maxAttempts[" + maxAttempts + "]", e);
          try {
            Thread.sleep(retriesInterval);
          } catch (InterruptedException ie) {
            // Restores the interrupt flag before rethrowing the commit failure, so code further up
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw e;
          }
          continue;
        } else {
          log.error("cannot commit upload (out of attempts), attempt["
                  + attempt + "], maxAttempts[" + maxAttempts + "]");
          throw e;
        }
      }

    }

    return null;
  }

  /**
   * Sends a PUT without a body to the upload's URL and returns the response body as a string. A
   * status of 400 or above throws IllegalStateException.
   */
  private String commitUpload(Map<String, String> aBaseUrlParams, String aUploadId) throws IOException {
    PutMethod putMethod = null;

    try {

      Map<String, String> urlParams = new HashMap<>();
      urlParams = withSignatureUrlParams(urlParams);
      String url = getUrl(aBaseUrlParams, new String[] { "oms", "eoms", "upload-job-data-by-parts", aUploadId },
              urlParams);

      putMethod = new PutMethod(url);

      int status = httpClient.executeMethod(putMethod);
      if (status >= 400) {
        throw new IllegalStateException("upload commit failed for uploadId[" + aUploadId + "]" + ", status-code["
                + status + "], status-text[" + putMethod.getStatusText() + "]");
      }

      String fileMd5 = putMethod.getResponseBodyAsString();

      return fileMd5;
    } finally {
      releaseSilently(putMethod);
    }
  }

  /**
   * When true, no signature is added to URLs or to the create form of requests built after the
   * call.
   */
  public void setTestMode(boolean aIsTestMode) {
    this.isTestMode = aIsTestMode;
  }

  /**
   * Aborts every PUT that uploadPart currently has registered, and can run from another thread
   * while uploadFile blocks. The concurrent map allows iteration while entries change. The null
   * check covers a part that finished between reading its key and looking it up. The create POST
   * and the commit PUT are never registered, so they are not affected.
   */
  public void interruptUpload() {
    Set<Integer> fileTransfers = activeFileTransfers.keySet();
    for (Integer partId : fileTransfers) {
      PutMethod activeFileTransfer = activeFileTransfers.get(partId);
      if (activeFileTransfer != null) {
        activeFileTransfer.abort();
      }
    }
  }

  /**
   * Sends one DELETE, without retries, to the same upload URL that commitUpload uses. A status of
   * 400 or above throws IllegalStateException.
   */
  public void abortUpload(Map<String, String> aBaseUrlParams, String aUploadId) throws IOException {
    DeleteMethod deleteMethod = null;
    try {

      Map<String, String> urlParams = new HashMap<>();
      urlParams = withSignatureUrlParams(urlParams);
      String url = getUrl(aBaseUrlParams, new String[] { "oms", "eoms", "upload-job-data-by-parts", aUploadId },
              urlParams);
      deleteMethod = new DeleteMethod(url);

      int status = httpClient.executeMethod(deleteMethod);
      if (status >= 400) {
        throw new IllegalStateException("upload abort failed for upload-id[" + aUploadId + "]" + ", status-code["
                + status + "], status-text[" + deleteMethod.getStatusText() + "]");
      }

    } finally {
      releaseSilently(deleteMethod);
    }
  }

  /**
   * Swallows any Throwable, so the release in a finally block never replaces the exception already
   * in flight. Null is accepted for a request that failed before its method object was created.
   */
  private static void releaseSilently(HttpMethodBase aMethod) {
    if (aMethod != null) {
      try {
        aMethod.releaseConnection();
      } catch (Throwable ignored) {
      }
    }
  }
}
