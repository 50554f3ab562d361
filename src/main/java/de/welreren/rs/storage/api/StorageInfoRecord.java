/*
 * Collects storage statistics in two layers of the inherited property map. Record-wide values such
 * as items, references, size and the missing counters sit directly in the map. Per-bucket values
 * sit in a nested map under the buckets key, keyed by bucket name. Writers go through
 * getOrCreateBucket, which adds a named entry on first use, while the getBucket readers fall back
 * to 0, an empty string or a zero size for unknown buckets without creating them. Missing-file and
 * missing-item details are kept as string lists beside their counters.
 */
package de.welreren.rs.storage.api;

import de.welreren.rs.core.api.RSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageInfoRecord extends StorageRecord {
	private static final long serialVersionUID = 1L;

	public static final String ITEMS_KEY = "items";
	public static final String REFERENCED_ITEMS_KEY = "referenced-items";	//$NON-NLS-1$
	public static final String REFERENCES_KEY = "references";	//$NON-NLS-1$
	public static final String SIZE_KEY = "size";
	public static final String BUCKETS_KEY = "buckets";
	public static final String NAME_KEY = "name";
	public static final String WORKDIR_KEY = "workdir";
	public static final String MISSING_FILES_COUNTER_KEY = "missing-files.counter";
	public static final String MISSING_FILES_KEY = "missing-files";
	public static final String MISSING_ITEMS_COUNTER_KEY = "missing-items.counter";
	public static final String MISSING_ITEMS_KEY = "missing-items";
	public static final String FREE_SPACE_KEY = "free-space";
	
	public Long getItems() {
		return getLong(ITEMS_KEY);
	}

	public Long getReferencedItems() {
		return getLong(REFERENCED_ITEMS_KEY);
	}

	public Long getReferences() {
		return getLong(REFERENCES_KEY);
	}

	public String getSize() {
		return formatSize(getLong(SIZE_KEY));
	}

	@SuppressWarnings("unchecked")
	public Map<String,RSProperties> getBuckets() {
		final RSProperties props = getProperties();
		Object value = props.get(BUCKETS_KEY);
		
		if(value == null) {
			value = new HashMap<String,RSProperties>();
			// Storing the new map back into the properties means buckets added through the
			// returned map stay in the record.
			props.put(BUCKETS_KEY, value);
		}
		return (Map<String,RSProperties>)value;
	}

	public List<RSProperties> listBuckets() {
		return new ArrayList<RSProperties>(getBuckets().values());
	}

	public RSProperties getOrCreateBucket(final String aName) {
		// Each new bucket entry carries its own name under the name key, so a list from
		// listBuckets still shows which bucket each entry describes.
		RSProperties res = getBucket(aName);
		
		if(res == null) {
			res = new RSProperties();
			res.put(NAME_KEY, aName);
			getBuckets().put(aName, res);
		}
		return res;
	}
	
	public RSProperties getBucket(final String aName) {
		return getBuckets().get(aName);
	}

	
	public StorageInfoRecord setBucketProperty(final String aBucket, final String aProperty, final Object aValue) {
		getOrCreateBucket(aBucket).put(aProperty, aValue);
		return this;
	}

	public StorageInfoRecord incrementBucketProperty(final String aBucket, final String aKey, final long aValue) {
		final Object o = getOrCreateBucket(aBucket).get(aKey);

		// A missing value counts as 0, so incrementing an absent value by 5 stores 5; a value that
		// is present must be a Long.
		return setBucketProperty(aBucket, aKey, new Long((o == null ? 0l : ((Long)o).longValue())+aValue));
	}
	
	public StorageInfoRecord set(final String aKey, final Object aValue) {
		getProperties().put(aKey, aValue);
		return this;
	}
	
	public StorageInfoRecord increment(final String aKey, final long aValue) {
		return set(aKey, new Long(getLong(aKey).longValue()+aValue));
	}
	
	public long getBucketFreeSpace(final String aBucket) {
		final RSProperties bucket = getBucket(aBucket);
		Object o = bucket == null ? null : bucket.get(FREE_SPACE_KEY);

		return o == null ? 0l : ((Long)o).longValue();
	}
	
	public StorageInfoRecord applyBucketFreeSpace(final String aBucket, final long aFreeSpace) {
		final RSProperties bucket = getOrCreateBucket(aBucket);
		Object o = bucket.get(FREE_SPACE_KEY);
		// Starting from Long.MAX_VALUE makes the first applied value win, and later calls can only
		// lower it: applying 500, then 300, then 400 leaves 300.
		long prevFreeSpace = o == null ? Long.MAX_VALUE : ((Long)o).longValue();
		
		bucket.put(FREE_SPACE_KEY, Math.min(prevFreeSpace, aFreeSpace));
		
		return this;
	}
	
	public Long getBucketItems(final String aBucket) {
		final RSProperties bucket = getBucket(aBucket);
		Object o = bucket == null ? null : bucket.get(ITEMS_KEY);

		// Unlike the record-wide getters, this reads from the bucket's own map and gives 0 when
		// either the bucket or its items value is absent.
		return o == null ? 0l : ((Long)o).longValue();
	}

	public String getBucketSize(final String aBucket) {
		final RSProperties bucket = getBucket(aBucket);
		Object o = bucket == null ? null : bucket.get(SIZE_KEY);
		// Uses the same scale as the inherited formatSize, but applied to the bucket's size, with
		// an absent bucket or size treated as 0.
		Long aValue = o == null ? 0l : ((Long)o).longValue();
		
	    if (aValue < 1000l) {
	    	return aValue + " Byte(s)"; //$NON-NLS-1$
	    }
	    
	    // exp is the power of 1000 at or below the value: 2,500,000 gives a log ratio of about
	    // 2.13, so exp is 2, the value is divided down to 2.5 and the unit character at index 1 is
	    // M, giving 2.5 MB.
	    int exp = (int) (Math.log((aValue)) / Math.log(1000));
	    return String.format("%.1f %sB", (aValue) / Math.pow(1000, exp), "kMGTPE".charAt(exp-1)); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public String getBucketWorkDir(final String aBucket) {
		final RSProperties bucket = getBucket(aBucket);
		Object o = bucket == null ? null : bucket.get(WORKDIR_KEY);

		// An unknown bucket or a bucket without a work directory yields an empty string rather
		// than null.
		return o == null ? "" : (String)o; //$NON-NLS-1$
	}
	
	public StorageInfoRecord incrementMissingFilesCounter() {
		// The counter starts at 0 when absent, because increment reads it through getLong.
		return increment(MISSING_FILES_COUNTER_KEY, 1l);
	}
	
	public StorageInfoRecord incrementMissingItemsCounter() {
		return increment(MISSING_ITEMS_COUNTER_KEY, 1l);
	}
	
	public Long getMissingFilesCounter() {
		return getLong(MISSING_FILES_COUNTER_KEY);
	}
	
	public Long getMissingItemsCounter() {
		return getLong(MISSING_ITEMS_COUNTER_KEY);
	}

	/**
	 * When nothing has been recorded yet, this returns a fresh list that is not stored in the
	 * record, so adding to it directly changes nothing; addMissingFileRecord stores the list back
	 * and is the way to add entries.
	 */
	public List<String> getMissingFileRecords() {
		return getList(MISSING_FILES_KEY);
	}
	
	public List<String> getMissingItemRecords() {
		return getList(MISSING_ITEMS_KEY);
	}

	public void addMissingFileRecord(final String aValue) {
		addToList(MISSING_FILES_KEY, aValue);
	}

	public void addMissingItemRecord(final String aValue) {
		addToList(MISSING_ITEMS_KEY, aValue);
	}
	
	/**
	 * Returns 0 when no records were added.
	 */
	public int countMissingFilesRecords() {
		return getList(MISSING_FILES_KEY).size();
	}

	public int countMissingItemsRecords() {
		return getList(MISSING_ITEMS_KEY).size();
	}
}
