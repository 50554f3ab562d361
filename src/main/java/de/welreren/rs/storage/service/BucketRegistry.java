package de.welreren.rs.storage.service;

import de.welreren.rs.storage.api.RSStorageException;
import de.welreren.rs.storage.api.StorageItem;
import de.welreren.rs.storage.api.StorageItemAllocateHint;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages {@link #itemFileServices} to allocate an {@link ItemFileService storage bucket} from.
 * A newly allocated {@link StorageItem} will be assigned to the selected
 * {@link ItemFileService} (bucket). Any existing bucket is referenced
 * by the {@link StorageItem#getBucket()} property.
 * <p>
 * The allocation strategy ({@link #selectNext(StorageItem, StorageItemAllocateHint)}) for
 * a {@link ItemFileService bucket} is to be found on round-robin basis, skipping read-only
 * buckets. Currently buckets are not differentiated due to any other properties
 * ({@link StorageItemAllocateHint} wont be used
 * for the {@link #selectNext(StorageItem, StorageItemAllocateHint)} operation).
 *
 * @see ItemFileService
 */
public class BucketRegistry {

  private Log log = LogFactory.getLog(getClass());

  /**
   * Maps bucket name to service and is filled only in start(). With duplicate names, the later
   * service in the list wins.
   */
  private Map<String, ItemFileService> buckets        = new HashMap<String, ItemFileService>();
  private List<ItemFileService>        itemFileServices;
  /**
   * Round-robin position into itemFileServices; selectNext keeps it in [0, n).
   */
  private int                          idx;

  public synchronized void start() throws Exception {
    // A null list becomes an empty list. start() must run before selectNext or getAssigned.
    itemFileServices = itemFileServices == null ? Collections.EMPTY_LIST : itemFileServices;
    for(ItemFileService next : itemFileServices) {
      buckets.put(next.getBucket(), next);
    }
    idx = 0;
    log.info(new StringBuilder("started: ")
      .append("buckets[")
          .append(itemFileServices.size()).append("] ")
      .append("index[")
          .append(idx)
          .append("]")
      .toString())
    ;
  }

  public void stop() {
    log.info("stopped");
  }

  /**
   * Synchronized so that reading and advancing idx happen as one step across callers.
   */
  public synchronized ItemFileService selectNext(final StorageItem aItem, final StorageItemAllocateHint aHint) throws RSStorageException {
    ItemFileService service = null;
    int n = itemFileServices.size();
    // Each service is probed at most once, starting at idx. Example: n=3, idx=1, service 1
    // read-only: services 1 and 2 are probed, 2 is returned, and idx wraps to 0.
    for(int i = 0; i < n && service == null; i++) {
      service = itemFileServices.get(idx);
      service = service.isReadOnly() ? null : service;

      // idx also moves past the chosen bucket, so the next call starts after it.
      idx++;
      idx = idx >= n ? 0 : idx;
    }
    // Reached when the list is empty or every bucket is read-only.
    if (service == null) {
      throw new RSStorageException(new StringBuilder("can not find writable bucket: ")
        .append("buckets[")
           .append(itemFileServices.size()).append("] ")
        .append("item[")
           .append(aItem)
           .append("]")
        .toString())
      ;
    }
    return service;
  }

  public ItemFileService getAssigned(final StorageItem aItem) throws RSStorageException {
    // The lookup goes by the bucket name stored on the item, not by round-robin, so read-only
    // buckets still resolve. A null item also throws.
    ItemFileService service = aItem != null ? buckets.get(aItem.getBucket()) : null;
    if (service == null) {
      throw new RSStorageException(new StringBuilder("can not find assigned bucket: ")
        .append("buckets[")
           .append(itemFileServices.size()).append("] ")
        .append("item[")
           .append(aItem)
           .append("]")
        .toString())
      ;
    }
    return service;
  }

  public void setItemFileServices(List<ItemFileService> aItemFileServices) {
    itemFileServices = aItemFileServices;
  }
}
