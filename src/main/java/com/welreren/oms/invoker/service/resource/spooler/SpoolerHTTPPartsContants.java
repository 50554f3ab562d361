/*
 * Config map keys for the chunked upload: chunk size in bytes, attempts per part and per commit,
 * and the pause between attempts in milliseconds.
 */
package com.welreren.oms.invoker.service.resource.spooler;

public class SpoolerHTTPPartsContants {
  public static final String CHUNK_SIZE = "eoms.service.resource.spooler.upload-by-parts.chunk-size";
  public static final String MAX_ATTEMPTS = "eoms.service.resource.spooler.upload-by-parts.max-attempts";
  public static final String RETRY_INTERVAL = "eoms.service.resource.spooler.upload-by-parts.retry-interval";
}
