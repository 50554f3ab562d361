package de.welreren.rs.workspace.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * RSSchemaRevisionPreview schemaLocator   ::= existing revision? {R|G|Y} {O} {P}
 * 
 * job                                     ::= existing doc? existing new              
 * 											   existing doc? existing update existing 
 * 											   existing doc? new      new              	-> impossible (should have doc first), has to be performed twice
 *    -> request                           ::= new                                     	-> typically initiated when revision imported or creates 
 *                                          | update existing                             te told to do it ,  
 *    -> running                           ::= update existing && job not finished     	    
 *    -> successfull                       ::= update existing && schema generated, tested
 *    -> failed                            ::= update existing && error messages     			
 * </pre>
 * 
 */
public class RSSchemaRevisionPreview extends RSEntity {
	private static final long serialVersionUID = 1L;
	
	public static final String PRODUCTION_BUNDLE_KEY = "PRODUCTION-BUNDLE";	  // ID of a production bundle in case of a schema
	/**
	 * Keys starting with "PREVIEW-DATA" or "LOG-DATA" are collected by getResults and getLogs. Any
	 * new key with one of these prefixes will show up there.
	 */
	public static final String PREVIEW_DATA_KEY = "PREVIEW-DATA";			  	  // ID of a production data in case of a schema
	public static final String LOG_DATA_KEY = "LOG-DATA";			      	  	  // ID of a production data in case of a schema
	public static final String TEST_DATA_KEY = "TEST-DATA";			      		  // ID of a production data in case of a schema
	
	public static final String ERROR_KEY = "ERROR";
	public static final String ERROR_TEMPLATE_KEY = "ERROR-TEMPLATE";
	public static final String ERROR_CODE_KEY = "ERROR-CODE";
	public static final String ERROR_PROPERTIES_KEY = "ERROR-PROPERTIES";
	
	public static final String VALIDATION_MESSAGES_KEY = "VALIDATION-MESSAGES";

	public static final String RS_DIR_NAME_KEY = "rs-dir-name";
	
	private String schemaRevision;        // ID of revisoin of schema packed in this preview
	private String rsJob;

	@Deprecated
	private String previewData;           	// WWW root (context path) of preview

	private RSSchemaRevisionPreviewStatus status;
	private RSProperties properties;
	
	public String getSchemaRevision() {
		return schemaRevision;
	}
	
	public void setSchemaRevision(String aSchemaRevision) {
		schemaRevision = aSchemaRevision;
	}
	
	public String getRsJob() {
		return rsJob;
	}
	
	public void setRsJob(String aRsJob) {
		rsJob = aRsJob;
	}
	
	public String getPreviewData() {
		return previewData;
	}
	
	public void setPreviewData(String aPreviewData) {
		previewData = aPreviewData;
	}
	
	public RSSchemaRevisionPreviewStatus getStatus() {
		return status;
	}
	
	public void setStatus(RSSchemaRevisionPreviewStatus aStatus) {
		status = aStatus;
	}

	/**
	 * The map is created on first access, so this never returns null, even after
	 * setProperties(null).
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

	/**
	 * Null is ignored. Existing keys are overwritten.
	 */
	public void addProperties(RSProperties aProperties) {
		if (null != aProperties) {
			getProperties().putAll(aProperties);
		}
	}

	public void setProperties(RSProperties aProperties) {
		properties = aProperties;
	}
	
	public boolean containsValue(String aValue) {
		return getProperties().containsValue(aValue);		
	}

	public String getTestData() {
		return getProperty(TEST_DATA_KEY);
	}
	
	public void setTestData(String aTestData) {
		getProperties().put(TEST_DATA_KEY, aTestData);
	}

	/**
	 * Returns only the ERROR entry. The template, code and error properties are separate keys and
	 * are not combined here.
	 */
	public String getErrorMessage() {
		return getProperty(ERROR_KEY);
	}
	
	/**
	 * Every key that begins with "LOG-DATA" counts, for example "LOG-DATA", "LOG-DATA-1" and
	 * "LOG-DATA-2". Order follows the key set, not any number suffix. Keys whose getProperty is
	 * null are skipped.
	 */
	public List<String> getLogs() {
		List<String> logs = new ArrayList<>();
		for (String next : getProperties().keySet()) {
		    if (next.startsWith(LOG_DATA_KEY) && null != getProperty(next)) {
		    	logs.add(getProperty(next));
		    }
		}
		return logs;
	}

	/**
	 * Works like getLogs, but for keys that begin with "PREVIEW-DATA". The deprecated previewData
	 * field is not included.
	 */
	public List<String> getResults() {
		List<String> results = new ArrayList<>();
		for (String next : getProperties().keySet()) {
		    if (next.startsWith(PREVIEW_DATA_KEY) && null != getProperty(next)) {
		    	results.add(getProperty(next));
		    }
		}
		return results;
		
	}

}
