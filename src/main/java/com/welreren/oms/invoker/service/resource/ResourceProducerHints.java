/*
 * Serializable holder of a Properties bag that tells the dispatching services which producer and
 * which system to use, together with names for those keys and values.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.Serializable;
import java.util.Properties;

public class ResourceProducerHints implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Read by ResourceProducerServiceFactory to pick the producer service; when absent,
   * LOCAL_RESOURCE_PRODUCER ("local") is used.
   */
  public static final String RESOURCE_PRODUCER             = "oms.resource.producer";
  // local inner producer
  public static final String LOCAL_RESOURCE_PRODUCER       = "local";
  /**
   * Read by the registry to pick a system. When absent, DEFAULT_SYSTEM_ID is used, whose value
   * matches the registry's own default ID.
   */
  public static final String SYSTEM_ID                     = "system-id";
  public static final String DEFAULT_SYSTEM_ID             = "default";
  // spooler producer
  public static final String SPOOLER_RESOURCE_PRODUCER     = "spooler";
  public static final String SPOOLER_HTTP_RESOURCE_PRODUCER= "spooler-http";
  public static final String SPOOLER_HTTP_PARTS_RESOURCE_PRODUCER = "spooler-http-by-parts";
  public static final String SPOOLER_DATA_HOME             = "oms.resource.spooler.data-home";
  public static final String SPOOLER_INFOJOB               = "oms.resource.spooler-http.infojob";
  public static final String SPOOLER_SPOOLJOB              = "oms.resource.spooler-http.spooljob";
  public static final String SPOOLER_FOLDER                = "oms.resource.spooler-http.folder";
  // eoms producer
  public static final String EOMS_RESOURCE_PRODUCER        = "eoms";
  public static final String EOMS_ITEM_ID                  = "item-id";
  // upload by parts settings
  public static final String PART_MAX_ATTEMPTS             = "eoms.service.resource.spooler.upload-by-parts.max-attempts";
  public static final String PART_RETRY_INTERVAL           = "eoms.service.resource.spooler.upload-by-parts.retry-interval";

  /**
   * Must be set before a producer is requested, since both dispatchers call getProperty on it.
   */
  private Properties properties;

  public Properties getProperties() {
    return properties;
  }

  public void setProperties(Properties aHints) {
    properties = aHints;
  }

}
