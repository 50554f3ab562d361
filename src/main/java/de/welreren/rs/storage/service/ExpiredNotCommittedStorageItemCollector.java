/*
 * Finds storage items whose commit has expired and rolls each one back through the StorageService.
 * getExpiredItems reads the list in its own read-only transaction. That transaction is committed
 * before run issues the per-item rollbacks, so each rollback runs outside the query transaction.
 */
package de.welreren.rs.storage.service;

import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.service.StorageService;

import java.util.List;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ExpiredNotCommittedStorageItemCollector extends RSAbstractService implements Runnable {

  private StorageItemDAO                   storageItemDAO;
  private StorageService                   service;
  private AbstractPlatformTransactionManager txManager;

  private List<StorageItem> getExpiredItems() throws Throwable {
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();
    // REQUIRES_NEW starts a separate transaction and suspends any transaction the calling thread
    // holds. The read-only flag fits because the query only selects.
    def.setPropagationBehavior(Propagation.REQUIRES_NEW.value());
    def.setIsolationLevel(Isolation.SERIALIZABLE.value());
    def.setReadOnly(true);

    TransactionStatus status = txManager.getTransaction(def);

    try {
      List<StorageItem> expiredItems = storageItemDAO.selectByNotCommittedExpired();
      txManager.commit(status);
      return expiredItems;
    }
    catch (Throwable t) {
      // Rolls back on any failure, then rethrows so that run logs the error and skips this cycle.
      txManager.rollback(status);
      throw t;
    }
  }

  @Override
  public void run() {
    log.debug("expired (not-committed) item collector runs...");
    try {
      List<StorageItem> expiredItems = getExpiredItems();
      for(StorageItem next : expiredItems) {
        try {
          // A failure for one item is logged as a warning with its message only, and the loop
          // continues with the next item.
          service.rollback(next.getID());
        }
        catch (Throwable t) {
          log.warn(new StringBuilder("can not rollback ")
            .append("expired storage item[")
               .append(next.getID()).append("]")
            .append(": ")
               .append(t.getMessage())
               .toString())
          ;
        }
      }
    }
    catch (Throwable t) {
      // Reached when the expired items cannot be fetched; in that case nothing is rolled back in
      // this run.
      log.error("can not collect expired (not-committed) storage items", t);
    }
  }

  public void setStorageItemDAO(StorageItemDAO aStorageItemDAO) {
    storageItemDAO = aStorageItemDAO;
  }

  public void setService(StorageService aService) {
    service = aService;
  }

  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    txManager = aTxManager;
  }
}
