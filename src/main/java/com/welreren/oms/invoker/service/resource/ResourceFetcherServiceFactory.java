/*
 * Sends createFetcher to the fetcher service registered under the locator's runtime class name,
 * and reports configuration gaps on start. start gathers the system IDs configured in every
 * registry among the services and removes the IDs that their producers' descriptors report. Each
 * ID left over is logged as a warning. Registries must be started first, because descriptor
 * collection reads the producer map built by the registry's start.
 */
package com.welreren.oms.invoker.service.resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceFetcherServiceFactory implements ResourceFetcherService {

  private Log                               log      = LogFactory.getLog("eoms.invoker.resource-fetcher-service-factory");
  private Map<String, ResourceFetcherService> services;

  public void setServices(Map<String, ResourceFetcherService> aServices) {
    services = aServices;
  }

  public Map<String, ResourceFetcherService> getServices() {
    return services;
  }

  public ResourceFetcher createFetcher(ResourceLocator aResource) {
    // The key is the fully qualified class name, so a locator subclass needs its own entry; no
    // match throws IllegalArgumentException.
    ResourceFetcherService service = services.get(aResource.getClass().getName());
    if (service == null)
      throw new IllegalArgumentException("unknown resource locator class: " + aResource.getClass().getName());
    return service.createFetcher(aResource);
  }

  public void start() throws Exception {
    // встроенная логика: проверка на соответствие ResourceProducerServiceDescriptor и настроек системы-связи
    Set<String> systemIDs = collectSystemIDs(services.values());
    Set<String> descriptorIDs = collectDescriptorIDs(services.values());
    // Configured IDs without a matching descriptor remain. For example, configured {a, b} with
    // descriptors {a} warns about b.
    systemIDs.removeAll(descriptorIDs);
    for (String systemID : systemIDs) {
      log.warn("can't create system with id[" + systemID + "], possible configuration error -> skipping system");
    }
    log.info("started");
  }

  public void stop() {
    log.info("stopped");
  }

  private static Set<String> collectDescriptorIDs(Collection<ResourceFetcherService> aServices) {
    Set<String> result = new HashSet<String>();
    for (ResourceFetcherService service : aServices) {
      // Services that are not registries add nothing to either set.
      if (!(service instanceof AbstractResourceServiceRegistry))
        continue;
      AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry)service;
      for (ResourceProducerServiceDescriptor descriptor : registry.getProducerServiceDescriptors()) {
        result.add(descriptor.getID());
      }
    }
    return result;
  }

  private static Set<String> collectSystemIDs(Collection<ResourceFetcherService> aServices) {
    Set<String> result = new HashSet<String>();
    for (ResourceFetcherService service : aServices) {
      if (!(service instanceof AbstractResourceServiceRegistry))
        continue;
      AbstractResourceServiceRegistry registry = (AbstractResourceServiceRegistry)service;
      result.addAll(registry.getSystemIDs());
    }
    return result;
  }

}
