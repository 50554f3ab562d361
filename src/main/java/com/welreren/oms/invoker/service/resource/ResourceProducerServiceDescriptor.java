/*
 * Describes one resource producer service as an id, a service type string and a string property
 * map. The TYPE_ constants are values for the service type and the other public constants are keys
 * into the property map. The map reference is stored and returned as given, so every holder of
 * this descriptor sees the same map.
 */
package com.welreren.oms.invoker.service.resource;

import java.io.Serializable;
import java.util.Map;

/**
 * Resource producer service descriptor.
 * 
 */
public class ResourceProducerServiceDescriptor implements Serializable {
	/**
	 * Keys looked up in the properties map.
	 */
	public static final String BASE_DIR = "baseDir";
	public static final String TEMP_DIR = "tempDir";
	public static final String PROTOCOL = "protocol";
	public static final String HOST = "host";
	public static final String PORT = "port";
	
	/**
	 * Values compared against the service type.
	 */
	public static final String TYPE_LOCAL = "local";
	public static final String TYPE_SPOOLER = "spooler";
	public static final String TYPE_SPOOLER_HTTP = "spooler-http";
	public static final String TYPE_EOMS = "eoms";
	
	private static final long serialVersionUID = 1L;
	
	private final String id;
	private final String serviceType;
	private final Map<String, String> properties;
	
	public ResourceProducerServiceDescriptor(String aID, String aServiceType, Map<String, String> aProperties) {
		id = aID;
		serviceType = aServiceType;
		properties = aProperties;
	}

	/**
	 * Get service id
	 */
	public String getID() {
		return id;
	}
	
	/**
	 * Get Service Type.
	 */
	public String getServiceType() {
		return serviceType;
	}
	
	/**
	 * Get Service Properties.
	 */
	public Map<String, String> getProperties() {
		return properties;
	}
}
