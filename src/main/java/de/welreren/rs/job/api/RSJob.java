package de.welreren.rs.job.api;

import de.welreren.rs.core.api.RSEntity;
import de.welreren.rs.core.api.RSProperties;

import java.util.Date;

public class RSJob extends RSEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * <p>
	 * Value in the properties-map if the job terminated successfully,
	 * mapped by
	 * <ul>
	 * 	<li>TERMINATED_KEY</li>
	 * </ul>
	 * within the properties-map of the terminated job.
	 * </p>
	 */
	public final static String TERMINATED_OK_VALUE = "OK";
	public final static String TERMINATED_KEY = "TERMINATED";

	/**
	 * <p>Value in the properties-map if the job terminated with an error,
	 * mapped by
	 * <ul>
	 * 	<li>TERMINATED_KEY</li>
	 * </ul>
	 * within the properties-map of the terminated job.
	 * </p> 
	 */
	public final static String TERMINATED_ERROR_VALUE = "ERROR";
	/**
	 * ERROR_KEY has the same text as TERMINATED_ERROR_VALUE, but one is a map key and the other a
	 * value stored under TERMINATED_KEY.
	 */
	public final static String ERROR_KEY = "ERROR";
	public final static String ERROR_TEMPLATE_KEY = "ERROR-TEMPLATE";
	public final static String ERROR_CODE_KEY = "ERROR-CODE";
	public final static String ERROR_PROPERTIES_KEY = "ERROR-PROPERTIES";
	
	
	private RSJobStatus status;
	private Date activated;
	private Date expires;
	private Date terminated;
	private String realm;
	private RSProperties properties;
	
	public RSJobStatus getStatus() {
		return status;
	}
	
	public void setStatus(RSJobStatus status) {
		this.status = status;
	}
	
	public Date getActivated() {
		return activated;
	}
	
	public void setActivated(Date activated) {
		this.activated = activated;
	}
	
	public Date getExpires() {
		return expires;
	}
	
	public void setExpires(Date expires) {
		this.expires = expires;
	}
	
	/**
	 * Despite the name, the increment is added to the current time, not to the old expiry. For
	 * example, an increment of 30000 at time T gives T + 30 s.
	 */
	public void incrementExpires(long anIncrement) {
		expires = new Date(System.currentTimeMillis() + anIncrement);
	}
	
	public Date getTerminated() {
		return terminated;
	}
	
	public void setTerminated(Date terminated) {
		this.terminated = terminated;
	}
	
	public String getRealm() {
		return realm;
	}
	
	public void setRealm(String realm) {
		this.realm = realm;
	}
	
	public String getProperty(String aKey) {
		return getProperties().getProperty(aKey);
	}
	
	public void addProperties(RSProperties aProperties) {
		if(aProperties != null) {
			getProperties().putAll(aProperties);
		}
	}
	
	/**
	 * The map is created on first access, so getProperty and addProperties never see null. This
	 * holds even after setProperties(null).
	 */
	public RSProperties getProperties() {
		if(properties == null) {
			properties = new RSProperties();
		}
		return properties;
	}
	
	public void setProperties(RSProperties properties) {
		this.properties = properties;
	}
	
}
