/*
 * Base for statistic records that keep every value in one RSProperties map created on first
 * access. Subclasses read values through typed helpers that substitute defaults for absent keys: a
 * dash for strings, 0 for longs, and an empty map or list. They write through addToMap and
 * addToList, which store the container back so that a newly created default becomes part of the
 * record. formatSize renders byte counts with decimal units.
 */
package de.welreren.rs.storage.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;
import de.welreren.rs.core.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class StorageRecord extends RSEntity {
	private static final long serialVersionUID = 1L;

	public static final String START_KEY = "start";
	public static final String STOP_KEY = "stop";
	public static final String TIME_KEY = "time";

	private RSProperties properties;

	public StorageRecord() {
		super();
	}

	public RSProperties getProperties() {
		if(properties == null) {
			properties = new RSProperties();
		}
		return properties;
	}

	public void setProperties(final RSProperties aProperties) {
		this.properties = aProperties;
	}

	public String calculateTime() {
		final Date start = (Date)getProperties().get(START_KEY);
		final Date stop = (Date)getProperties().get(STOP_KEY);
		
		// Returns a dash unless both start and stop are present as Dates; otherwise the seconds
		// come from TimeUtil, which is given both times as epoch milliseconds.
		return (start == null || stop == null) ? "-" : new StringBuilder(String.valueOf(TimeUtil.getTimeDeltaInSeconds(start.getTime(), stop.getTime()))).append(" sec").toString(); //$NON-NLS-1$
	}
	
	public String getTime() {
		return getString(TIME_KEY);
	}

	protected String getString(final String aKey) {
		final Object o = getProperties().get(aKey);
		
		return o == null ? "-" : o.toString(); //$NON-NLS-1$
	}
	
	protected Long getLong(final String aKey) {
		final Object o = getProperties().get(aKey);
		
		// A value that is present must be a Long; any other type makes the cast throw
		// ClassCastException.
		return o == null ? 0l : (Long)o;
	}

	protected RSProperties getMap(final String aKey) {
		final Object value = getProperties().get(aKey);

		return value == null ? new RSProperties() : (RSProperties)value;
	}
	
	protected StorageRecord addToMap(final String aRecordKey, final String aMapKey, final Object aValue) {
		final RSProperties map = getMap(aRecordKey);
		
		map.put(aMapKey, aValue);
		// Putting the map back matters when getMap returned a new empty map; for a map that
		// already exists it only stores the same object again.
		getProperties().put(aRecordKey, map);
		return this;
	}
	
	@SuppressWarnings("unchecked")
	protected List<String> getList(final String aKey) {
		final Object value = getProperties().get(aKey);
		
		return value == null ? new ArrayList<String>() : (List<String>)value;
	}
	
	protected StorageRecord addToList(final String aKey, String aValue) {
		final List<String> list = getList(aKey);
		
		list.add(aValue);
		// As with addToMap, storing the list back is what keeps a freshly created list in the
		// record.
		getProperties().put(aKey, list);
		return this;
	}

	protected String formatSize(Long aValue) {
	    if (aValue < 1000l) {
	    	return aValue + " Byte(s)"; //$NON-NLS-1$
	    }
	    
	    // exp counts the powers of 1000: 1,500 gives exp 1 and prints 1.5 kB. Values below 1000,
	    // including negative ones, return early as plain bytes.
	    int exp = (int) (Math.log((aValue)) / Math.log(1000));
	    return String.format("%.1f %sB", (aValue) / Math.pow(1000, exp), "kMGTPE".charAt(exp-1)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
