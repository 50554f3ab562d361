/*
 * Fixed-size pool that stores entries in numbered slots and lends them out by index. start must
 * run first to allocate the slots. add puts an entry in the lowest free slot, take marks it as
 * lent, putBack marks it available again and remove frees the slot. A map keyed by entry hash code
 * holds TRUE for available and FALSE for taken, and it also blocks a second entry with the same
 * hash code. add, take, putBack and remove synchronize on the pool object.
 */
package de.welreren.rs.core.pool;

import de.welreren.rs.core.api.pool.IndexPool;
import de.welreren.rs.core.api.pool.IndexPoolItem;
import de.welreren.rs.core.service.RSAbstractService;

import java.util.HashMap;
import java.util.Map;

/**
 * индексный пул
 */
public class IndexPoolImpl<T> extends RSAbstractService implements IndexPool<T> {
	/**
	 * пул
	 */
	private IndexPoolItem<T>[] pool;

	/**
	 * для быстрого отслеживания хэш-кодов добавляемых объектов
	 */
	private Map<Integer,Boolean> poolHash;
	
	/**
	 * кол-во свободных слотов
	 */
	private int freeCells;
	
	/**
	 * размер пула
	 */
	private int poolSize = 50;
	
	/**
	 * стартуем
	 */
	public void start() throws Exception {
		// A size of zero is allowed and gives a pool in which every add returns null; only a
		// negative size is rejected.
		if (poolSize < 0) {
			throw new IllegalArgumentException("pool-size can not be negative: " + poolSize);
		}
		pool = new IndexPoolItem[poolSize];
		// A capacity one above the slot count, with load factor 1.0, keeps the map's resize
		// threshold above the pool.length keys it can ever hold, so it never rehashes.
		poolHash = new HashMap<Integer,Boolean>(pool.length + 1,1.0f);
		freeCells = pool.length;
		log.info("started: pool-size[" + pool.length + "]");
	}
	
	/**
	 * останавливаемся
	 */
	public void stop() {
		log.info("stopped");
	}
	
	/**
	 * устанавливает требуемый размер пула
	 */
	public void setPoolSize(int aPoolSize) {
		poolSize = aPoolSize;
	}

	/**
	 * возвращает размер пула
	 */
	public int size() {
		return pool.length;
	}

	/**
	 * кол-во свободных слотов в пуле
	 */
	public int free() {
		return freeCells;
	}

	/**
	 * добавляет элемент в пул
	 */
	public IndexPoolItem<T> add(T aEntry) {
		if (aEntry == null) {
			throw new IllegalArgumentException("can not add null elements to the pool");
		}
		
		IndexPoolItem<T> result = null;
		
		synchronized(this) {
			// The add is rejected, and null returned, when the pool is full or when a stored entry
			// has the same hash code, even if that entry is an unequal object.
			if (freeCells > 0 && !poolHash.containsKey(aEntry.hashCode())) {
				// The scan stops at the first empty slot. For example, with slots 0 and 2 used and
				// slot 1 free, the entry goes to index 1.
				for (int i = 0; i < pool.length && result == null; i++) {
					IndexPoolItem<T> item = pool[i];
					if (item == null) {
						result = new IndexPoolItem<T>(aEntry,i);
						pool[i] = result;
						poolHash.put(aEntry.hashCode(),Boolean.TRUE);
						freeCells--;
						if (log.isDebugEnabled()) log.debug("item added: " + result);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * извлекает элемент из пула, при этом элемент остается в пуле, но помечается как
	 * извлеченный
	 */
	public IndexPoolItem<T> take(int aIndex) {
		IndexPoolItem<T> result = null;
		
		synchronized(this) {
			IndexPoolItem<T> item = pool[aIndex];
			// Returns null for an empty slot or an entry already taken, so one entry cannot be
			// lent twice. An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
			if (item != null && Boolean.TRUE.equals(poolHash.get(item.entry.hashCode()))) {
				poolHash.put(item.entry.hashCode(),Boolean.FALSE);
				result = item;
				if (log.isDebugEnabled()) log.debug("item taken: " + result);
			}
		}
		
		return result;
	}
	
	/**
	 * возвращает элемент в пул
	 */
	public void putBack(IndexPoolItem<T> aItem) {
		if (aItem == null) {
			throw new IllegalArgumentException("can not put-back null items to the pool");
		}
		
		synchronized(this) {
			IndexPoolItem<T> item = pool[aItem.index];
			if (item == null) {
				throw new IllegalArgumentException("unknown item: " + aItem);
			}
			// The item is matched to its slot by index and entry hash code, not by identity, and
			// it must currently be marked taken.
			if (item.entry.hashCode() != aItem.entry.hashCode()) {
				throw new IllegalArgumentException("invalid item: entry hash-code != hash-code in the pool");
			}
			if (Boolean.TRUE.equals(poolHash.get(item.entry.hashCode()))) {
				throw new IllegalArgumentException("invalid item: entry has been not taken from the pool");
			}
			
			poolHash.put(item.entry.hashCode(),Boolean.TRUE);
			if (log.isDebugEnabled()) log.debug("item returned: " + item);
		}
	}
	
	/**
	 * удаляет элемент из пула
	 */
	public void remove(IndexPoolItem<T> aItem) {
		if (aItem == null) {
			throw new IllegalArgumentException("can not remove null items from the pool");
		}
		
		synchronized(this) {
			IndexPoolItem<T> item = pool[aItem.index];
			if (item == null) {
				throw new IllegalArgumentException("unknown item: " + aItem);
			}
			if (item.entry.hashCode() != aItem.entry.hashCode()) {
				throw new IllegalArgumentException("invalid item: entry hash-code != hash-code in the pool");
			}
			if (Boolean.TRUE.equals(poolHash.get(item.entry.hashCode()))) {
				throw new IllegalArgumentException("invalid item: entry has been not taken from the pool");
			}
			
			// Dropping the hash key lets an entry with the same hash code be added again, and the
			// freed slot is reused by the next add if it is the lowest free index.
			poolHash.remove(item.entry.hashCode());
			pool[item.index] = null;
			freeCells++;
			if (log.isDebugEnabled()) log.debug("item removed: " + item);
		}
	}
}
