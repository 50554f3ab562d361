package de.welreren.rs.workspace.service.data;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.service.StorageItemMonitorService;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataMonitor;
import de.welreren.rs.workspace.api.data.DataMonitorFactory;

/**
 * the data-monitor factory<br/>
 * <br/>
 *
 */
public class DataMonitorFactoryImpl extends RSAbstractService implements DataMonitorFactory {
  
  // the data-monitor shared implementation
  private DataMonitorImpl shared;
  // the storage-item-monitor service
  private StorageItemMonitorService service;
  
  
  /**
   * {@inheritDoc}<br/>
   * <br/>
   * 
   * @see de.welreren.rs.core.service.RSAbstractService#start()
   */
  @Override
  public void start() throws Exception {
    // The monitor is built from whichever service has been injected by now, so setService must run
    // before start. A later setService does not reach the monitor that was already created.
    shared = new DataMonitorImpl(service);
    super.start();
  }

  /**
   * {@inheritDoc}<br/>
   * <br/>
   * Any incoming call returns the reference of the shared data-monitor 
   * implementation.
   * 
   * @see de.welreren.rs.workspace.api.data.DataMonitorFactory#createMonitor(de.welreren.rs.workspace.api.RSWorkspaceObject)
   */
  @Override
  public DataMonitor createMonitor(RSWorkspaceObject aWSObject) throws RSException {
    // This returns null until start has run. The workspace object is ignored and every caller gets
    // the same instance, so the monitor must keep no per-object state.
    return shared;
  }

  
  /**
   * setter for the storage-item-monitor service
   * @param aService the storage-item-monitor service
   */
  public void setService(StorageItemMonitorService aService) {
    service = aService;
  }
  
}
