package com.welreren.oms.invoker.service.resource;

/**
 * Класс создает ResourceFetcher-ы, используя ResourceLocator-ы.
 */
public interface ResourceFetcherService {

  /**
   * The actual fetching happens later, through fetch on the returned fetcher.
   */
  ResourceFetcher createFetcher(ResourceLocator aResource);

}
