/*
 * Implements StorageServiceSecured by forwarding every call, with the same arguments, to a
 * StorageService target and returning its result or exception unchanged. It adds no checks of its
 * own. setTarget must be called before any other method.
 */
package de.welreren.rs.storage.service;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.api.service.StorageService;
import de.welreren.rs.storage.api.service.StorageServiceSecured;

import java.util.Properties;

public class StorageServiceSecuredImpl implements StorageServiceSecured {

  /**
   * The service that receives every call; if it is not set, every forwarding method throws a
   * NullPointerException.
   */
  private StorageService target;
  
  // generate StorageItem
  @Override
  public StorageItem allocate(StorageItemAllocateHint aHint) throws RSStorageException {
    return target.allocate(aHint);
  }

  @Override
  public StorageItem protract(String aID) throws RSStorageException {
    return target.protract(aID);
  }

  @Override
  public StorageItem commit(String aID, Properties aProperties) throws RSStorageException {
    return target.commit(aID, aProperties);
  }

  @Override
  public void rollback(String aID) throws RSStorageException {
    target.rollback(aID);
  }

  @Override
  public StorageItem update(StorageItem aItem) throws RSStorageException {
    return target.update(aItem);
  }

  @Override
  public StorageItem getByID(String aID) throws RSStorageException {
    return target.getByID(aID);
  }

  @Override
  public void delete(String aID) throws RSStorageException {
    target.delete(aID);
  }

  @Override
  public void setTransferStatus(String aID, StorageItemStatus aStatus, Properties aProperties) throws RSStorageException {
    target.setTransferStatus(aID, aStatus, aProperties);
  }
  
  @Override
  public StorageItemStatus getStatus(String aID) throws RSStorageException {
    return target.getStatus(aID);
  }

  /**
   * Usually given the transactional StorageServiceImpl, but any StorageService works, because only
   * the interface is used.
   */
  public void setTarget(StorageService aTarget) {
    target = aTarget;
  }


} // .class
