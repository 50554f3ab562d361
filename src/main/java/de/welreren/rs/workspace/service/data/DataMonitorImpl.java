/*
 * Forwards requests to extend the usage of stored data to the storage-item-monitor service given
 * at construction. It covers either one data locator with one owner, or a map of locators to owner
 * sets, and logs each call at debug level. Apart from the logger and that service, it holds no
 * state of its own.
 */
package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.workspace.api.data.DataMonitor;

import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a data monitor<br/>
 * <br/>
 *
 */
public class DataMonitorImpl implements DataMonitor {
  
  // logging facilities
  private Log log = LogFactory.getLog(getClass());
  // the storage-item-monitor service 
  private final StorageItemMonitorService service;

  /**
   * the constructor<br/>
   * <br/>
   */
  public DataMonitorImpl(StorageItemMonitorService aService) throws RSException {
    super();
    service = aService;
  }


  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataMonitor#protractUsage(java.lang.String, java.lang.String)
   */
  @Override
  public void protractUsage(String aDataLocator, String aOwner) throws RSException {
    // The service call comes first, so a failure there throws before anything is logged, and the
    // debug line records only protractions that completed.
    service.protract(aDataLocator, aOwner);
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder()
        .append("protracted[").append(aDataLocator).append("]")
        .append(" with owner[").append(aOwner).append("]")
        .toString());
    }
  }

  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.workspace.api.data.DataMonitor#protractUsage(java.util.Map)
   */
  @Override
  public void protractUsage(Map<String, Set<String>> aDataLocatorsToOwners) throws RSException {
    service.protract(aDataLocatorsToOwners);
    if (log.isDebugEnabled()) {
      // Only the count of map entries (data locators) is logged, not the owners; a map with three
      // locators logs "protracted [3] data-locators".
      log.debug(new StringBuilder()
        .append("protracted ")
        .append("[").append(aDataLocatorsToOwners.size()).append("] data-locators")
        .toString());
    }
  }
  
}
