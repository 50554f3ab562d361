/*
 * Manages the lifecycle of storage items, each stored as a database row plus a file in a bucket.
 * allocate creates both the row and the file. setTransferStatus, update and protract then advance
 * the item or extend its expiry. commit freezes it once the transfer is complete, rollback removes
 * an uncommitted item, and delete removes a committed one. Each mutating method locks the row with
 * selectByIDForUpdate, checks the status, writes through the DAO and registers an afterCompletion
 * callback. That callback fires events and touches files only once the outcome of the transaction
 * is known. Any failure reaches callers as RSStorageException.
 */
package de.welreren.rs.storage.service;

import de.welreren.rs.core.api.system.SystemService;
import de.welreren.rs.core.service.RSService;
import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.service.StorageItemUnknownException;
import de.welreren.rs.storage.api.service.StorageService;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * As declared, every public method joins or starts a serializable read-write transaction, and
 * rollbackFor makes the checked RSStorageException roll it back. Every method wraps other failures
 * into that exception.
 */
@Transactional(
                readOnly       = false, 
                propagation    = Propagation.REQUIRED, 
                isolation      = Isolation.SERIALIZABLE,
                rollbackFor    = RSStorageException.class)
public class StorageServiceImpl extends RSService<StorageItem> implements StorageService {

  private StorageItemDAO storageItemDAO;
  private BucketRegistry bucketRegistry;
  private SystemService systemService;
  private AbstractPlatformTransactionManager txManager;
  /**
   * Amount passed to incrementExpires on allocate, protract, update and transfer status changes,
   * and set through setExpireTime.
   */
  private int expireTime = 20000;
  
  public StorageServiceImpl() {
  }

  
  // service interface ========================================================
  
  public StorageItem allocate(StorageItemAllocateHint aHint) throws RSStorageException {
    try {
      // A new item expires at the current time plus expireTime and starts ALLOCATED with no
      // properties.
      final StorageItem item = new StorageItem();

      item.init();
      item.setID(systemService.getNextID());
      item.setExpires(new Date());
      item.incrementExpires(expireTime);
      item.setStatus(StorageItemStatus.ALLOCATED);
      item.setProperties(null);
      // The registry chooses the bucket from the item and the caller's hint, and the returned file
      // service writes the item's file there.
      ItemFileService file = bucketRegistry.selectNext(item, aHint);
      item.setBucket(file.getBucket());
      
      // insert
      validateItem(item);
      // The file is created before the row is inserted, so a failed insert can delete the file
      // again before the error is rethrown to the outer wrapping catch.
      file.create(item.getID());
      try {
        storageItemDAO.insert(item);
      } catch (Throwable th) {
        removeItemFile(file, item);
        throw th;
      } // .catch

      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            // A commit announces the item. A rollback means the row was never stored, so the file
            // made above is deleted. Any other status does neither.
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +item+ "] allocated");
              fireCreated(item);
            } else if (status == TransactionSynchronization.STATUS_ROLLED_BACK) {
              removeItemFile(file, item);
            } // .if
          } // .method
        });
      } // .if

      return item;
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  /**
   * Extends the expiry of an item in any status except COMMITTED. A missing ID throws
   * StorageItemUnknownException.
   */
  public StorageItem protract(String aID) throws RSStorageException {
    try {
      // load & init
      final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aID);
      if (loaded == null) {
        throw new StorageItemUnknownException(aID);
      }
      
      // check status and update
      StorageItemStatus status = loaded.getStatus();
      if (status.equals(StorageItemStatus.COMMITTED)) {
        throw new RSStorageException("cannot protract item[" +loaded+ "] in status[" +status+ "]");
      }
      
      loaded.touch();
      loaded.incrementExpires(expireTime);

      // update
      validateItem(loaded);
      storageItemDAO.update(loaded);

      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +loaded+ "] protracted");
              fireUpdated(loaded);
            } // .if
          } // .method
        });
      } // .if
      
      return loaded;
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  // commit changes, freeze tranfer and update optional properties
  public StorageItem commit(String aID, Properties aProperties) throws RSStorageException {
    try {
      // check preconditions and load
      final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aID);
      if (loaded == null) {
        throw new StorageItemUnknownException(aID);
      }
      StorageItemStatus status = loaded.getStatus();
      if (!status.equals(StorageItemStatus.TRANSFER_COMPLETE)) {
        throw new RSStorageException("transfer is not complete -> status[" +status+ "]");
      }

      // ok, fine, init
      loaded.touch();
      loaded.setStatus(StorageItemStatus.COMMITTED);
      loaded.addProperties(aProperties);

      // check file existence
      File targetFile = bucketRegistry.getAssigned(loaded).localizeForRead(loaded.getID());
        
      // A missing file throws inside the transaction, so the row rolls back and keeps
      // TRANSFER_COMPLETE.
      if (!targetFile.exists()) {
        throw new RSStorageException("can not find item-file[" +targetFile.getAbsolutePath()+ "] for item[" +loaded+ "]");
      } // .if

      validateItem(loaded);
      storageItemDAO.update(loaded);

      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +loaded+ "] committed");
              fireUpdated(loaded);
            } // .if
          } // .method
        });
      } // .if

      return loaded;
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method
  
  // do not need properties
  public void rollback(String aID) throws RSStorageException {
    try {
      final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aID);
      if (loaded == null) {
        return;
      } // .if
      if (loaded.getStatus().equals(StorageItemStatus.COMMITTED)) {
        throw new RSStorageException("can not rollback committed item[" +loaded+ "]");
      } // .if
      
      // all ok
      storageItemDAO.delete(aID);
      
      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +loaded+ "] rollbacked");
              fireDeleted(loaded);
              try {
                // The bucket is looked up from the loaded copy, because the row itself is gone by
                // then. A failure here is only logged, since the transaction has already finished.
                ItemFileService file = bucketRegistry.getAssigned(loaded);
                file.delete(loaded.getID());
              } catch (Exception e) {
                log.warn("can not rollback item-file for item[" +loaded+ "]", e);
              } // .catch
            } // .if
          } // .method
        });
      } // .if

    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  // update state and add proeprties
  // can only be updaed when status is ALLOCATED or TRANSFER_XXXXX
  // uodate also the expire time
  public StorageItem update(StorageItem aItem) throws RSStorageException {
    try {
      if (aItem == null)
        throw new RSStorageException("no storage item provided");
      // check preconditions and load
      final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aItem.getID());
      if (loaded == null)
        throw new StorageItemUnknownException(aItem.getID());
      if (loaded.getStatus().equals(StorageItemStatus.COMMITTED))
        throw new RSStorageException("cannot update item[" +loaded+ "] in status[" +loaded.getStatus()+ "]");

      // ok, just update ...
      loaded.touch();
      // For example, a null map clears all stored properties, while a map with one key is merged
      // into the stored ones.
      if (aItem.getProperties() == null) {
        // reset, if item-properties are null -> provides a reset possibility for properties
        loaded.setProperties(null);
      } else {
        loaded.addProperties(aItem.getProperties());
      }
      loaded.incrementExpires(expireTime);

      // update
      validateItem(loaded);
      storageItemDAO.update(loaded);

      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +loaded+ "] updated");
              fireUpdated(loaded);
            } // .if
          } // .method
        });
      } // .if

      return loaded;
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  /**
   * Returns whatever the DAO gives back without a null check. Unlike getStatus, it does not turn a
   * missing item into StorageItemUnknownException.
   */
  public StorageItem getByID(String aID) throws RSStorageException {
    try {
      return storageItemDAO.selectByID(aID);
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  /**
   * The mirror of rollback: only a COMMITTED item can be deleted, and an unknown ID returns
   * quietly.
   */
  public void delete(String aID) throws RSStorageException {
    try {
      final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aID);
      if (loaded == null) {
        return;
      } // .if
      
      // precondition
      if (!loaded.getStatus().equals(StorageItemStatus.COMMITTED))
        throw new RSStorageException("can not delete uncommitted item[" +loaded+ "] -> [" +loaded.getStatus()+ "]");
      
      storageItemDAO.delete(aID);
      
      // trx control
      txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
      if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
          @Override
          public void afterCompletion(int status) {
            if (status == TransactionSynchronization.STATUS_COMMITTED) {
              log.info("item[" +loaded+ "] deleted");
              fireDeleted(loaded);
              try {
                ItemFileService file = bucketRegistry.getAssigned(loaded);
                // A false result from file delete is logged just like an exception, and the row
                // stays deleted either way.
                if (file.delete(loaded.getID()) == false) {
                  log.warn("can not delete item-file for item[" +loaded+ "]");
                } // .if
              } catch (Exception e) {
                log.warn("can not delete item-file for item[" +loaded+ "]", e);
              } // .catch
            } // .if
          } // .method
        });
      } // .if
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method

  /**
   * Accepts only the three TRANSFER_ states. ALLOCATED or COMMITTED fall to default and throw. A
   * null aStatus makes the switch throw a NullPointerException, which the outer catch wraps.
   */
  public void setTransferStatus(String aID, StorageItemStatus aStatus, Properties aProperties) throws RSStorageException {
    try {
      switch (aStatus) {
      case TRANSFER_ACTIVE:
      case TRANSFER_COMPLETE:
      case TRANSFER_ERROR:
        final StorageItem loaded = storageItemDAO.selectByIDForUpdate(aID);
        if (loaded == null) {
          throw new StorageItemUnknownException(aID);
        }
        // The old status is captured before setStatus so the log can show the change. Only
        // COMMITTED blocks a change, so for example TRANSFER_ERROR may go back to TRANSFER_ACTIVE.
        final StorageItemStatus loadedStatus = loaded.getStatus();
        if (StorageItemStatus.COMMITTED.equals(loadedStatus))
          throw new RSStorageException("item[" + loaded + "] already committed -> cannot set status: " +aStatus);

        // ok, good, we can update
        loaded.touch();
        loaded.setStatus(aStatus);
        loaded.addProperties(aProperties);
        loaded.incrementExpires(expireTime);

        // update
        validateItem(loaded);
        storageItemDAO.update(loaded);

        // trx control
        txManager.setTransactionSynchronization(AbstractPlatformTransactionManager.SYNCHRONIZATION_ON_ACTUAL_TRANSACTION);
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
          TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
            @Override
            public void afterCompletion(int status) {
              if (status == TransactionSynchronization.STATUS_COMMITTED) {
                log.info("item[" +loaded+ "]'s status updated "+loadedStatus+ " -> " +aStatus);
                fireUpdated(loaded);
              } // .if
            } // .method
          });
        } // .if
        break;
      default:
        throw new RSStorageException("invalid transfer-status: " + aStatus);
      } // .switch
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method
  
  public StorageItemStatus getStatus(String aID) throws RSStorageException {
    try {
      // load & init
      final StorageItem loaded = storageItemDAO.selectByID(aID);
      if (loaded == null) {
        throw new StorageItemUnknownException(aID);
      }
      return loaded.getStatus();
    } catch (RSStorageException ise) {
      throw ise; 
    } catch (Throwable th) {
      throw new RSStorageException(th.getMessage(), th);
    } // .catch
  } // .method
  
  /**
   * Removes the file of an item whose row was not stored; a failure is only logged.
   */
  private void removeItemFile(ItemFileService aFile, StorageItem aItem) {
    try {
      aFile.delete(aItem.getID());
    } catch (Exception e) {
      log.warn("can not remove item-file for item[" +aItem+ "]", e);
    } // .catch
  } // .method

  /**
   * The only validation is a non-null status. The plain Exception it throws is wrapped by each
   * caller's catch.
   */
  private void validateItem(StorageItem aItem) throws Exception {
    if (aItem.getStatus() == null)
      throw new Exception("no status");
  }
  
  // dependencies =============================================================

  public void setStorageItemDAO(StorageItemDAO aStorageItemDAO) {
    this.storageItemDAO = aStorageItemDAO;
  }

  public void setSystemService(SystemService aSystemService) {
    systemService = aSystemService;
  }

  /**
   * The manager's synchronization mode is set again on every mutating call, so changing this
   * manager affects anything else that uses it.
   */
  public void setTransactionManager(AbstractPlatformTransactionManager aTxManager) {
    txManager = aTxManager;
  } // .method

  public void setExpireTime(int aExpireTime) {
    expireTime = aExpireTime;
  } // .method

  public void setBucketRegistry(BucketRegistry aBucketRegistry) {
    bucketRegistry = aBucketRegistry;
  } // .method

  
} // .class
