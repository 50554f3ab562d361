/*
 * Reports to a data monitor which storage items each workspace object still uses, as a base for
 * background reporters. On start it first announces itself to the protraction monitor, then runs
 * the base service start. run() is left to subclasses, which can read the workspace list with
 * getWorkspaces, collect locator-to-owner entries with addReport into one map per workspace
 * object, and pass that map to report. All four collaborators arrive through setters and must be
 * set before the methods that use them are called.
 */
package de.welreren.rs.workspace.service;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.service.StorageItemProtractionMonitor;
import de.welreren.rs.workspace.api.RSWorkspaceObject;
import de.welreren.rs.workspace.api.data.DataMonitor;
import de.welreren.rs.workspace.api.data.DataMonitorFactory;
import de.welreren.rs.workspace.service.workspace.WorkspaceDAO;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class AbstractStorageItemReporter extends RSAbstractService implements Runnable {

  protected DataMonitorFactory            factory;
  protected AbstractPlatformTransactionManager txManager;
  protected WorkspaceDAO                  workspaceDAO;
  protected StorageItemProtractionMonitor protractionMonitor;

  @Override
  public void start() throws Exception {
    // The reporter announces itself before the base start runs; if protract throws, super.start()
    // is never reached.
    protractMe();
    super.start();
  }

  protected void protractMe() {
    // The key is the runtime class's toString, i.e. "class " plus the full subclass name, so each
    // concrete reporter is announced under its own name and not this base class.
    protractionMonitor.protract(this.getClass().toString());
  }

  protected List<String> getWorkspaces() throws Throwable {
    List<String> wspObjects; 
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    // The read runs in its own new, read-only, serializable transaction, independent of any
    // transaction the caller already holds.
    def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);
    TransactionStatus status = txManager.getTransaction(def);
    try {
      wspObjects = workspaceDAO.selectAll();
      txManager.commit(status);
    } 
    catch (Throwable t) {
      txManager.rollback(status);
      throw t;
    }
    return wspObjects;
  }
  
  protected void report(Map<String, Set<String>> aDataLocatorsToOwners, RSWorkspaceObject aWorkspaceObject) throws RSException {
    // A new monitor is made on each call; a failure here is outside the try and reaches the
    // caller, while a failure in protractUsage is only logged and swallowed.
    DataMonitor monitor = factory.createMonitor(aWorkspaceObject);
    try {
      monitor.protractUsage(aDataLocatorsToOwners);
      log.debug(new StringBuilder("reported [").append(aDataLocatorsToOwners.size()).append("] storage-items for ws-object[").append(aWorkspaceObject.getID()).append("]").toString());
    }
    catch (Exception e) {
      log.error(new StringBuilder("cannot report storage-items for ws-object[").append(aWorkspaceObject.getID()).append("]").toString(), e);
    }
  }

  protected void addReport(Map<String, Set<String>> aDataLocatorsToOwners, String aDataLocator, String aOwner) {
    // Every locator gets an entry even with a null owner, so it still counts in the reported size;
    // e.g. adding (L1, null), then (L1, "a") twice leaves L1 -> {"a"}.
    Set<String> owners = aDataLocatorsToOwners.get(aDataLocator);
    if (owners == null) {
      owners = new HashSet<String>();
      aDataLocatorsToOwners.put(aDataLocator, owners);
    }
    if (aOwner != null) {
      owners.add(aOwner);
    }
  }
  
  public void setFactory(DataMonitorFactory aFactory) {
    this.factory = aFactory;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    this.txManager = aTxManager;
  }

  public void setWorkspaceDAO(WorkspaceDAO aWorkspaceDAO) {
    this.workspaceDAO = aWorkspaceDAO;
  }

  public void setProtractionMonitor(StorageItemProtractionMonitor aProtractionMonitor) {
    this.protractionMonitor = aProtractionMonitor;
  }

}
