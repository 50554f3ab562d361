/*
 * Composite resource service. On start it reads the configuration properties, takes system IDs
 * from the keys under a resource-type prefix, and asks subclasses for one producer and one
 * consumer per system. Producer calls are routed by the system-id hint. Consumer calls and
 * fetchers are routed by the locator's system. Every lookup therefore needs the maps that start
 * fills. setResourceType must run before start or getSystemIDs, because it sets the prefix that
 * key parsing and getFullPropertyKey use.
 */
package com.welreren.oms.invoker.service.resource;

import com.welreren.oms.invoker.spring.EOMSPropertiesProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.logging.Log;

public abstract class AbstractResourceServiceRegistry implements
  ResourceProducerService, ResourceConsumerService, ResourceFetcherService {

  public static final String DEFAULT_SYSTEM_ID = "default";
  public static final String FETCHER_KEYWORD = "fetcher";

  /**
   * Both maps are keyed by system ID and are replaced on each start. They always hold the same
   * keys, since a system is added only when both its producer and its consumer were created.
   */
  private Map<String, ResourceProducerService> producers;
  private Map<String, ResourceConsumerService> consumers;
  private File                                 workDir;
  protected HttpClient                         httpClient;
  private EOMSPropertiesProvider               propertiesProvider;
  private String                               prefix;

  protected abstract Log log();

  protected abstract ResourceProducerService createProducer(String systemId, Properties aProperties) throws Exception;
  protected abstract ResourceConsumerService createConsumer(String systemId, Properties properties) throws Exception;

  /**
   * Returns true only when every given key exists under the system's full key; with no keys it
   * returns true. Example: system "a" and key "url" under prefix "eoms.resource.local." checks
   * "eoms.resource.local.a.url".
   */
  protected boolean containsKeys(Properties aProperties, String aSystemID, String ...aKeys) {
    for (String next : aKeys) {
      if (!aProperties.containsKey(getFullPropertyKey(aSystemID, next)))
        return false;
    }
    return true;
  }

  /**
   * Builds both maps anew on each call. An exception from a factory method or from a service's
   * start ends the whole start.
   */
  public void start() throws Exception {
    producers = new HashMap<String, ResourceProducerService>();
    consumers = new HashMap<String, ResourceConsumerService>();
    Properties properties = propertiesProvider.getProperties();

    for (String next : getSystemIDs(properties)) {
      ResourceProducerService p = createProducer(next, properties);
      ResourceConsumerService c = createConsumer(next, properties);
      // If either factory returns null, the system is logged and left out of both maps.
      if ((p == null) || (c == null)) {
        log().debug("can't create system with id[" + next + "] -> " + (p == null ? "producer is null, " : "") + (c == null ? "consumer is null, " : "") + "skipping system");
        continue;
      }
      producers.put(next, p);
      consumers.put(next, c);
    }

    // Every producer is started before any consumer.
    for (ResourceProducerService next : producers.values())
      next.start();
    for (ResourceConsumerService next : consumers.values())
      next.start();
    log().info("started");
  }

  /**
   * Iterates the maps that start builds; before start they are null, which causes a
   * NullPointerException.
   */
  public void stop() {
    for (ResourceProducerService next : producers.values())
      next.stop();
    for (ResourceConsumerService next : consumers.values())
      next.stop();
    log().info("stopped");
  }

  /**
   * Only local, spooler and eoms are accepted, and anything else throws. For example, "local"
   * gives the prefix "eoms.resource.local.".
   */
  public void setResourceType(String aResourceType) {
    Set<String> s = new HashSet<String>();
    s.add("local");
    s.add("spooler");
    s.add("eoms");
    if (!s.contains(aResourceType))
      throw new RuntimeException("unknown resource-type[" + aResourceType + "]");
    prefix = "eoms" + ".resource" + "." + aResourceType + ".";
  }

  public void setPropertiesProvider(EOMSPropertiesProvider aPropertiesProvider) {
    propertiesProvider = aPropertiesProvider;
  }

  public EOMSPropertiesProvider getPropertiesProvider() {
    return propertiesProvider;
  }

  public void setWorkDir(File aWorkDir) {
    workDir = aWorkDir;
  }

  public void setHttpClient(HttpClient aHttpClient) {
    httpClient = aHttpClient;
  }

  /**
   * A producer whose descriptor call throws or returns null is skipped with a warning, so the list
   * can be shorter than the producer map.
   */
  public List<ResourceProducerServiceDescriptor> getProducerServiceDescriptors() {
    List<ResourceProducerServiceDescriptor> producerDescriptors = new ArrayList<ResourceProducerServiceDescriptor>();
    for (ResourceProducerService producerService : producers.values()) {
      ResourceProducerServiceDescriptor d;
      try {
        d = producerService.createProducerServiceDescriptor();
      } catch (Exception e) {
        d = null;
      }
      if (d != null)
        producerDescriptors.add(d);
      else
        log().warn("skipping descriptor for producer-service[" + producerService.toString() + "], descriptor[" + (d != null) + "]");
    }
    return producerDescriptors;
  }

  /**
   * The system ID comes from the hint's SYSTEM_ID property and falls back to "default". An ID not
   * configured at start throws.
   */
  private ResourceProducerService getProducerService(ResourceProducerHints aHints) {
    String key = aHints.getProperties().getProperty(ResourceProducerHints.SYSTEM_ID, ResourceProducerHints.DEFAULT_SYSTEM_ID);
    ResourceProducerService service = producers.get(key);
    if (service == null)
      throw new RuntimeException("unknown resource-system-id[" + key + "]");
    return service;
  }

  public ResourceProducer createProducer(ResourceProducerHints aHints) {
    return getProducerService(aHints).createProducer(aHints);
  }

  /**
   * Asking the registry itself for a descriptor always throws; descriptors come from its members
   * through getProducerServiceDescriptors.
   */
  public ResourceProducerServiceDescriptor createProducerServiceDescriptor() throws Exception {
    throw new Exception("this method should not be used by composite producer services like registries");
  }

  /**
   * Passes DEFAULT_SYSTEM_ID to the locator's getSystem and looks up the consumer under the
   * result; an unknown ID throws.
   */
  private ResourceConsumerService getConsumerService(ResourceLocator aResource) {
    String key = aResource.getSystem(DEFAULT_SYSTEM_ID);
    ResourceConsumerService service = consumers.get(key);
    if (service == null)
      throw new RuntimeException("unknown resource-system-id[" + key + "]");
    return service;
  }

  public ResourceProperties getResourceProperties(ResourceLocator aResource) throws ResourceConsumerServiceException {
    return getConsumerService(aResource).getResourceProperties(aResource);
  }

  public String getMD5(ResourceLocator aResource) throws ResourceConsumerServiceException {
    return getConsumerService(aResource).getMD5(aResource);
  }

  public void delete(ResourceLocator aResource) throws ResourceConsumerServiceException {
    getConsumerService(aResource).delete(aResource);
  }

  /**
   * Creates a new fetcher on each call. The consumer is resolved here, so an unknown system fails
   * now rather than inside fetch.
   */
  public ResourceFetcher createFetcher(ResourceLocator aResource) {
    ResourceFetcherImpl fetcher = new ResourceFetcherImpl();
    fetcher.setWorkDir(workDir);
    fetcher.setConsumerService(getConsumerService(aResource));
    fetcher.setResource(aResource);
    fetcher.setHttpClient(httpClient);
    return fetcher;
  }

  /**
   * Strings are compared by reference, so only the DEFAULT_SYSTEM_ID constant itself drops the
   * system segment. Key "url" gives "eoms.resource.local.url" for it and
   * "eoms.resource.local.a.url" for system "a".
   */
  protected final String getFullPropertyKey(String aSystemID, String aKey) {
    return aSystemID == DEFAULT_SYSTEM_ID ? prefix + aKey : prefix + aSystemID + "." + aKey;
  }

  public Set<String> getSystemIDs() {
    return getSystemIDs(propertiesProvider.getProperties());
  }

  /**
   * For each key under the prefix, the text up to the first following dot is the system ID. A key
   * with no such dot, or one starting with a dot, counts as "default". For example,
   * "eoms.resource.local.a.url" yields "a".
   */
  public Set<String> getSystemIDs(Properties aProperties) {
    Set<String> keys = new HashSet<String>();
    for (Object next : aProperties.keySet()) {
      String k = next.toString();
      if (k.startsWith(prefix)) {
        k = k.substring(prefix.length());
        int idx = k.indexOf(".");
        if (idx > 0) {
          keys.add(k.substring(0, idx - 0));
        } else {
          keys.add(DEFAULT_SYSTEM_ID);
        }
      }
    }
    // Keys under the "fetcher" segment would parse as a system, so that name is removed.
    keys.remove(FETCHER_KEYWORD);
    return keys;
  }

}
