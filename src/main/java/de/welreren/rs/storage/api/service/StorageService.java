package de.welreren.rs.storage.api.service;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;
import de.welreren.rs.storage.service.StorageItemStatus;

import java.util.Properties;

/**
 * Storage item lifecycle: allocate creates an item under the given hint; commit finishes it for
 * transfer or persisting, while rollback drops the allocation; protract pushes the item away from
 * garbage collection. getStatus and setTransferStatus read and change its transfer status. Every
 * failure is reported as RSStorageException, including a missing id where the implementation
 * signals it.
 */
public interface StorageService {

	/**
	 * allocate a new storage item
	 * 
	 * @param aHint
	 *            - hints for the allocation
	 * @return - the allocated storage item
	 * 
	 * @throws RSStorageException
	 */
	public StorageItem allocate( StorageItemAllocateHint aHint ) throws RSStorageException;

	/**
	 * protract the given storage item to avoid a garbage collection.
	 * 
	 * @param aID
	 * @return - the affected storage item
	 * @throws RSStorageException
	 */
	public StorageItem protract( String aID ) throws RSStorageException;

	/**
	 * commit the allocation of the given item for transfering/persisting the
	 * data.
	 * 
	 * @param aID
	 *            - id for selecting a storage item
	 * @param aProperties
	 *            - optional tuning properties for committing
	 * @return - the committed item (with updated values)
	 * @throws RSStorageException
	 */
	public StorageItem commit( String aID, Properties aProperties ) throws RSStorageException; 

	/**
	 * rollback the allocation of the given item.
	 * 
	 * @param aID
	 *            - id for selecting a storage item
	 * @throws RSStorageException
	 */
	public void rollback( String aID ) throws RSStorageException;

	/**
	 * just update the storage item for user level values
	 * 
	 * @param aItem
	 * @return the updated storage item
	 * @throws RSStorageException
	 */
	public StorageItem update( StorageItem aItem ) throws RSStorageException;

	/**
	 * select the storage item for the given id
	 * 
	 * @param aID
	 * @return the storage item
	 * @throws RSStorageException
	 */
	public StorageItem getByID( final String aID ) throws RSStorageException;

	/**
	 * delete the storage item with the given id
	 * 
	 * @param aID
	 * @throws RSStorageException
	 */
	public void delete( String aID ) throws RSStorageException;

	/**
	 * select the status for the storage item with the given id
	 * 
	 * @param aID
	 * @return the status of the storage item
	 */
	public StorageItemStatus getStatus( final String aID ) throws RSStorageException; 

	/**
	 * set the transfer status for the item with id to status
	 * 
	 * @param aID
	 *            - id of storage item to change status
	 * @param aStatus
	 *            - the status to set
	 * @param aProperties
	 *            - optional tuning properties for this transfer
	 * @throws RSStorageException
	 */
	public void setTransferStatus( final String aID, final StorageItemStatus aStatus, Properties aProperties ) throws RSStorageException;
}
