/*
 * Serializable production bundle entity that records the txform, schema and library revisions it
 * was built from, a data locator, a status, a lifecycle phase and a capped history. Most other
 * text lives in one lazily created RSProperties map. The typed convenience setters put a value
 * there, or remove the key when given null, so a value set to null and one never set read back
 * alike. History, library lists and properties are all created on first access, so their getters
 * never return null.
 */
package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSHistoryRecord;
import de.welreren.rs.core.api.RSProperties;

import java.io.Serializable;
import java.util.List;

public class RSProductionBundle extends RSEntity implements Serializable, RSLifecycleEntity {
	private static final long serialVersionUID = 1L;

	public static final String RS_JOB_KEY = "RS-JOB";

	/**
	 * Keys into the properties map. Only the memo, description, API version and environment
	 * descriptor keys have typed accessors in this class; the others are reached through
	 * getProperty and getProperties.
	 */
	public static final String RESULT_DATA_KEY = "RESULT-DATA";	
	public static final String TEST_MEMO_KEY = "TEST-MEMO";
	public static final String PRODUCTION_MEMO_KEY = "PRODUCTION-MEMO";
	public static final String DESCRIPTION_KEY = "DESCRIPTION";
	public static final String TX_API_VERSION_KEY = "TX-API-VERSION";
	public static final String ENVIRONMENT_DESCRIPTORS_KEY = "ENVIRONMENT-DESCRIPTORS";

	public static final String VALIDATION_MESSAGES_KEY = "VALIDATION-MESSAGES";

	public static final String RS_DIR_NAME_KEY = "rs-dir-name";
	
	public static final String ERROR_KEY = "ERROR";
	public static final String ERROR_TEMPLATE_KEY = "ERROR-TEMPLATE";
	public static final String ERROR_CODE_KEY = "ERROR-CODE";
	public static final String ERROR_PROPERTIES_KEY = "ERROR-PROPERTIES";

	private String txform;
	private String txformRevision;
	private String schema;
	private String schemaRevision;
	private java.util.List<String> libraries;
	private java.util.List<String> libraryRevisions;
	private String dataLocator;
	private java.util.List<RSHistoryRecord> history;
	private RSProductionBundleStatus status;
	private RSLifecyclePhase phase;
	private RSProperties properties;
	/**
	 * Stored and returned by reference, so changing the returned Date changes this bundle too.
	 */
	private java.util.Date scheduledToProduction;
	
	public String getTxApiVersion() {
		return getProperty(TX_API_VERSION_KEY);
	}

	public void setTxApiVersion(String aTxApiVersion) {
		if (null != aTxApiVersion) {
			getProperties().put(TX_API_VERSION_KEY, aTxApiVersion);
		} else {
			getProperties().remove(TX_API_VERSION_KEY);
		}
	}

	/**
	 * The list itself is stored as a value in the properties map, not a copy. Null removes the
	 * entry.
	 */
	public void setEnvironmentDescriptors(java.util.List<RSProductionBundleEnvironmentDescriptor> aEnvironmentDescriptors) {
		if (null != aEnvironmentDescriptors) {
			getProperties().put(ENVIRONMENT_DESCRIPTORS_KEY, aEnvironmentDescriptors);
		} else {
			getProperties().remove(ENVIRONMENT_DESCRIPTORS_KEY);
		}
	}
	
	/**
	 * Unchecked cast: whatever sits under this key is returned as a descriptor list, so only
	 * setEnvironmentDescriptors should write that key.
	 */
	@SuppressWarnings("unchecked")
	public java.util.List<RSProductionBundleEnvironmentDescriptor> getEnvironmentDescriptors() {
		return (List<RSProductionBundleEnvironmentDescriptor>) getProperties().get(ENVIRONMENT_DESCRIPTORS_KEY);
	}
	
	public java.util.Date getScheduledToProduction() {
		return scheduledToProduction;
	}

	public void setScheduledToProduction(java.util.Date aScheduledToProduction) {
		scheduledToProduction = aScheduledToProduction;
	}

	/*
	 * convenience methods
	 */
	
	public void setTestMemo(String aTestMemo) {
		if (null != aTestMemo) {
			getProperties().put(TEST_MEMO_KEY, aTestMemo);
		} else {
			getProperties().remove(TEST_MEMO_KEY);
		}
	}
	
	public String getTestMemo() {
		return getProperty(TEST_MEMO_KEY);
	}
	
	public void setProductionMemo(String aProductionMemo) {
		if (null != aProductionMemo) {
			getProperties().put(PRODUCTION_MEMO_KEY, aProductionMemo);
		} else {
			getProperties().remove(PRODUCTION_MEMO_KEY);
		}
	}
	
	public String getProductionMemo() {
		return getProperty(PRODUCTION_MEMO_KEY);
	}
	
	public void setDescription(String aDescription) {
		if (null != aDescription) {
			getProperties().put(DESCRIPTION_KEY, aDescription);
		} else {
			getProperties().remove(DESCRIPTION_KEY);
		}
	}
	
	public String getDescription() {
		return getProperty(DESCRIPTION_KEY);
	}

	/**
	 * Caps a list at 100 entries in place. When it holds more, it is sorted by the records'
	 * natural order and elements are removed from the front until 100 remain; for 103 records,
	 * three removals leave 100. Null and lists of 100 or fewer come back untouched and unsorted.
	 */
	private java.util.List<RSHistoryRecord> trimHistory(java.util.List<RSHistoryRecord> aList) {
		java.util.List<RSHistoryRecord> tHistory = aList;
		if ((null != tHistory) && (tHistory.size() > 100)) {
			java.util.Collections.sort(tHistory);
			while (tHistory.size() > 100) {
				tHistory.remove(0);
			}	
		}
		return tHistory;
	}
	
	public RSProductionBundle addHistoryRecord(RSHistoryRecord aRecord) {
		// Trimming runs before the add, so a history of 100 grows to 101. The next call sorts the
		// live list, cuts it back to 100 and adds again, so the list peaks at 101.
		java.util.List<RSHistoryRecord> tHistory = trimHistory(getHistory()); 
		tHistory.add(aRecord);
		return this;
	}
	
	public java.util.List<RSHistoryRecord> getHistory() {
		if (null == history) {
			history = new java.util.ArrayList<>();
		}
		return history;
	}

	public void setHistory(java.util.List<RSHistoryRecord> aHistory) {
		// The caller's list is copied first, so sorting and trimming never reorder it. Null clears
		// the field, and the next getHistory starts an empty list.
		history = (null != aHistory) ? trimHistory(new java.util.ArrayList<>(aHistory)) : null;
	}

	/*
	 * Getter / Setter
	 */
	
	public String getSchemaRevision() {
		return schemaRevision;
	}

	public void setSchemaRevision(String aSchemaRevision) {
		schemaRevision = aSchemaRevision;
	}

	public String getDataLocator() {
		return dataLocator;
	}

	public void setDataLocator(String aDataLocator) {
		dataLocator = aDataLocator;
	}

	public RSProductionBundleStatus getStatus() {
		return status;
	}

	public void setStatus(RSProductionBundleStatus aStatus) {
		status = aStatus;
	}

	@Override
	public void setPhase(RSLifecyclePhase aPhase) {
		phase = aPhase;
	}

	@Override
	public RSLifecyclePhase getPhase() {
		// An unset phase reads as ACTIVE, so a new bundle counts as active without any setPhase
		// call.
		return (null == phase) ? RSLifecyclePhase.ACTIVE : phase;
	}

	/**
	 * Created on first access, so after setProperties(null) the next read starts an empty map
	 * rather than failing.
	 */
	public RSProperties getProperties() {
		if (null == properties) {
			properties = new RSProperties();
		}
		return properties;
	}
	
	public String getProperty(String aKey) {
		return getProperties().getProperty(aKey);
	}

	public void addProperties(RSProperties aProperties) {
		// Copies all entries into the existing map, overwriting values under keys already present.
		getProperties().putAll(aProperties);
	}
	
	/**
	 * Replaces the map instance itself. Entries written through the convenience setters, such as
	 * the environment descriptors, go with the old map.
	 */
	public void setProperties(RSProperties aProperties) {
		properties = aProperties;
	}

	public String getTxform() {
		return txform;
	}

	public void setTxform(String aTxform) {
		txform = aTxform;
	}

	public String getTxformRevision() {
		return txformRevision;
	}

	public void setTxformRevision(String aTxformRevision) {
		txformRevision = aTxformRevision;
	}

	public java.util.List<String> getLibraries() {
		if (null == libraries) {
			libraries = new java.util.ArrayList<>();
		}
		return libraries;
	}

	public void setLibraries(java.util.List<String> aLibraries) {
		libraries = aLibraries;
	}

	/**
	 * Appends to the lazily created list and returns this for chaining. Nothing here ties this
	 * list to libraryRevisions; the two grow independently.
	 */
	public RSProductionBundle addLibrary(String aLibrary) {
		getLibraries().add(aLibrary);
		return this;
	}

	public java.util.List<String> getLibraryRevisions() {
		if (null == libraryRevisions) {
			libraryRevisions = new java.util.ArrayList<>();
		}
		return libraryRevisions;
	}

	public void setLibraryRevisions(java.util.List<String> aLibraryRevisions) {
		libraryRevisions = aLibraryRevisions;
	}

	public RSProductionBundle addLibraryRevision(String aLibraryRevision) {
		getLibraryRevisions().add(aLibraryRevision);
		return this;
	}
	
	public String getSchema() {
		return schema;
	}

	public void setSchema(String aSchema) {
		schema = aSchema;
	}

}
