/*
 * Lifecycle states of a storage item, from allocation to final commit.
 */
package de.welreren.rs.storage.service;

public enum StorageItemStatus {
  ALLOCATED,
  TRANSFER_ACTIVE,
  TRANSFER_COMPLETE,
  TRANSFER_ERROR,
  COMMITTED
} // .enum
