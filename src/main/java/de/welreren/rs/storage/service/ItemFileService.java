package de.welreren.rs.storage.service;

import de.welreren.rs.storage.api.RSStorageException;

import java.io.File;

/**
 * Service interface for handling (storing) work files that will be assigned
 * to references by {@link StorageItem} domain objects. An {@link ItemFileService} always
 * operates below a parent work directory and is identified by its bucket name.
 *
 * @see BucketRegistry
 */
public interface ItemFileService {

  /**
   * The key BucketRegistry maps this service under, matched against StorageItem#getBucket() in
   * getAssigned. Names should be unique, since a later duplicate replaces an earlier one in the
   * registry map.
   */
  String getBucket() throws RSStorageException;

  /**
   * BucketRegistry.selectNext skips read-only services when allocating new items, but getAssigned
   * still returns them, so existing items stay readable. An exception thrown here propagates out
   * of selectNext and aborts the selection.
   */
  boolean isReadOnly() throws RSStorageException;

  /**
   * Create a new {@link ItemFile} for the item identified by the reference argument {@link StorageItem#getID()}
   * and create its home directory physically.
   *
   * @param aID
   * @return file
   * @throws RSStorageException
   */
  ItemFile create(String aID) throws RSStorageException;

  /**
   * Return an {@link ItemFile} denoting the file on the file system
   * for the given item identified by the reference argument {@link StorageItem#getID()}.
   * The physical file might not exist.
   *
   * @param aID
   * @return file or <code>null</code> if the reference is <code>null</code>.
   * @throws RSStorageException
   *
   * @see #create(String)
   */
  ItemFile get(String aID) throws RSStorageException;

  /**
   * Delete the {@link ItemFile} and its physical file memento if any.
   *
   * @param aID
   * @return <code>true</code> if successfully deleted, <code>false</code> otherwise
   * @throws RSStorageException
   */
  boolean delete(String aID) throws RSStorageException;

  /**
   * Create a physical file handle for the given parent file system repository
   * directory (aFile.dir) and file name (aFile.file).
   * The physical file system file might not exist.
   * @param aItemFile file representation to localize on the file system.
   *
   * @return file
   */
  File localize(ItemFile aItemFile);

  /**
   * Create a physical file handle from the given {@link ItemFile} representation
   * for the {@link StorageItem#getID()} argument.
   * The assigned physical file system file must exist.
   * @param aID
   * @return assigned file
   * @throws RSStorageException if the physical file system file does not exist.
   */
  File localizeForRead(String aID) throws RSStorageException;

  /**
   * Create a physical file handle from the given {@link ItemFile} representation
   * for the {@link StorageItem#getID()} argument.
   * The assigned physical file system file must not exist.
   * @param aID
   * @return assigned file
   * @throws RSStorageException if the physical file system file does already exist.
   */
  File localizeForWrite(String aID) throws RSStorageException;

  /**
   * Create a physical file handle from the given {@link ItemFile} representation
   * for the {@link StorageItem#getID()} argument.
   * The existence of the physical file system file is not checked.
   * @param aID
   * @return assigned file
   */
  File localizeSilently(String aID);

  /**
   * The drive root (work directory) of the {@link ItemFileService}.
   * @return root
   */
  String getWorkDir();
}
