/*
 * Sends one file to the spooler through SpoolerHTTPPartsClientService and returns a locator for
 * it. transfer uploads the file in chunks and stores the upload id and file name. commit,
 * interrupt and rollback then move the producer to a final state, and flags refuse calls made out
 * of order. interrupt aborts the chunk PUT running at that moment, and rollback deletes the upload
 * on the server. The connection and job settings come from the base class setters and must be set
 * before transfer.
 */
package com.welreren.oms.invoker.service.resource.spooler;

import com.welreren.oms.invoker.service.resource.ResourceLocator;
import com.welreren.oms.invoker.service.security.SecureSignatureService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpoolerHTTPPartsResourceProducer extends AbstractSpoolerHTTPResourceProducer{
  private Log log = LogFactory.getLog("eoms.invoker.http-resource-producer");

  /**
   * The four flags are set once and never cleared, so each producer instance serves a single file.
   */
  private boolean rollbackMarked = false;

  private boolean commitMarked = false;

  private boolean transferMarked = false;

  private boolean interruptMarked = false;

  private String dataFilename;

  private String uploadId;

  /**
   * Set by the constructor and read by transfer for the chunk size, the attempt count and the
   * retry interval.
   */
  Map<String,Object> producerConfigParams;

  private SpoolerHTTPPartsClientService uploadClientService;

  public SpoolerHTTPPartsResourceProducer (
          HttpClient aHttpClient, SecureSignatureService aSignatureService, Map<String,Object> aConfigParams)
  {
    super();

    httpClient = aHttpClient;
    signatureService = aSignatureService;

    // The client keeps the HTTP client, signature service and log passed here. A later call to
    // setHttpClient or setSignatureService changes only the inherited fields, not the client's
    // references.
    uploadClientService = new SpoolerHTTPPartsClientService(httpClient, signatureService, log);

    this.producerConfigParams = aConfigParams;
  }

  @Override
  public void transfer(File aFile) throws IOException, IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }

    if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }

    if (interruptMarked) {
      throw new IllegalStateException("producer already interrupted");
    }

    if (transferMarked) {
      throw new IllegalStateException("producer already marked as transfer-complete");
    }

    // Kept for commit, which puts this file name in the locator.
    dataFilename = aFile.getName();

    Map<String, String> baseUrlParams = getBaseUrlParams();

    // These four values go to the create request as multipart form fields.
    Map<String, String> multiPartParams = new HashMap<>();
    multiPartParams.put( "info-job-id", infoJob );
    multiPartParams.put( "job-id", spoolJob );
    multiPartParams.put( "file", dataFilename );
    multiPartParams.put( "folder", folder );

    log.debug("file-transfer by chunks started: file[" + aFile.getAbsolutePath() + "]" );

    //pass the chunked upload settings on to the client
    Map<String,Object> clientConfigParams = new HashMap<>();

    // The chunk size is passed only when it is configured, so the client's 1 MiB default can
    // apply. The two retry settings are copied as they are.
    Integer chunkSize = (Integer) producerConfigParams.get(SpoolerHTTPPartsContants.CHUNK_SIZE);

    if (chunkSize != null) {
      clientConfigParams.put(SpoolerHTTPPartsContants.CHUNK_SIZE, chunkSize );
    }
    clientConfigParams.put(
            SpoolerHTTPPartsContants.MAX_ATTEMPTS, producerConfigParams.get(SpoolerHTTPPartsContants.MAX_ATTEMPTS)
    );
    clientConfigParams.put(
            SpoolerHTTPPartsContants.RETRY_INTERVAL, producerConfigParams.get(SpoolerHTTPPartsContants.RETRY_INTERVAL)
    );

    // IOExceptions pass through unchanged. Any other failure is wrapped in IllegalStateException,
    // including an error status, a part that ran out of attempts or an interrupted pause.
    try {
      uploadId = uploadClientService.uploadFile(aFile, baseUrlParams, multiPartParams, clientConfigParams);
    } catch(IOException e) {
      throw e;
    } catch(Exception e) {
      throw new IllegalStateException(e);
    }

    // This flag is set only after a successful upload, so a failed transfer leaves transfer open
    // to another call.
    transferMarked = true;
    log.debug("file-transfer by chunks complete: file[" + aFile.getAbsolutePath() + "]"
                      + ", upload-id[" + uploadId + "]");
  }

  @Override
  public ResourceLocator commit() throws IOException, IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }

    if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }

    if (interruptMarked) {
      throw new IllegalStateException("producer already interrupted");
    }

    // No request is sent here, because the server-side commit already happened inside transfer.
    commitMarked = true;

    // The locator is built from this system, the job ids and the file name stored by transfer.
    return new SpoolerHTTPResourceLocator(infoJob, spoolJob, dataFilename).system(systemID);
  }

  @Override
  public void interrupt() throws IllegalStateException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }

    if (commitMarked) {
      throw new IllegalStateException("producer already marked as committed");
    }

    // Setting the flag first makes a later transfer call fail. A transfer already running is
    // affected only through the part PUT that is active at this moment.
    interruptMarked = true;

    uploadClientService.interruptUpload();
  }


  @Override
  public void rollback() throws IllegalStateException, IOException {
    if (rollbackMarked) {
      throw new IllegalStateException("producer already marked as rollback");
    }

    if (commitMarked) {
      throw new IllegalStateException("producer already marked as commited");
    }

    // The flag is set before the DELETE, so even when the DELETE fails, a second rollback is
    // refused. Rollback is still allowed after interrupt.
    rollbackMarked = true;

    Map<String, String> baseUrlParams = getBaseUrlParams();

    uploadClientService.abortUpload(baseUrlParams, uploadId);
  }

  /**
   * Builds the protocol, host and port entries that getUrl requires. The port becomes its decimal
   * string, so an unset port gives "0".
   */
  private Map<String, String> getBaseUrlParams() {
    Map<String, String> baseUrlParams = new HashMap<>();
    baseUrlParams.put("protocol", protocol);
    baseUrlParams.put("host", host);
    baseUrlParams.put("port", Integer.toString(port));
    return baseUrlParams;
  }
}
