/*
 * Holds garbage-collection totals in the inherited property map: callers add to the item and size
 * counters with increment, and getSize turns the byte count into readable text.
 */
package de.welreren.rs.storage.api;

public class StorageGCRecord extends StorageRecord {
	private static final long serialVersionUID = 1L;

	public static final String ITEMS_KEY = "items";
	public static final String SIZE_KEY = "size";

	public Long getItems() {
		return getLong(ITEMS_KEY);
	}

	public String getSize() {
		return formatSize(getLong(SIZE_KEY));
	}
	
	public StorageGCRecord set(final String aKey, final Object aValue) {
		getProperties().put(aKey, aValue);
		return this;
	}
	
	public StorageGCRecord increment(final String aKey, final long aValue) {
		// An absent key reads as 0, so the first increment stores aValue itself, and each later
		// call adds to the stored Long.
		return set(aKey, new Long(getLong(aKey).longValue()+aValue));
	}
}
