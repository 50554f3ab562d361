/*
 * Pool in which entries are added, taken by index as IndexPoolItem, and later put back or removed.
 */
package de.welreren.rs.core.api.pool;

public interface IndexPool<T> {

  int free();
  
  int size();
  
  IndexPoolItem<T> add(T aEntry);
  
  IndexPoolItem<T> take(int aIndex);
  
  void putBack(IndexPoolItem<T> aItem);
  
  void remove(IndexPoolItem<T> aItem);
}
