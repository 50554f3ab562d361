/*
 * Request passed to WorkerServiceRemote.getWork, carrying worker capabilities, a worker ID and a
 * raw property map. The consumer ID has no field of its own: its accessors read and write the map
 * under the key consumer.id.
 */
package com.welreren.oms.invoker.service.worker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Запрос на новую работу от приёмника на стороне Invoker<br>
 * 1. набор доступных для приёма профилей<br>
 * 2. свойства для приёма решений<br>
 */
public class WorkRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String CONSUMER_ID_KEY = "consumer.id";

    private Set<WorkerCapability> capabilities;

    private Map properties;

    private Long workerID;

    public Set<WorkerCapability> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Set<WorkerCapability> aCapabilities) {
        this.capabilities = aCapabilities;
    }

    public Map getProperties() {
    	// Created lazily, so the consumer ID accessors never meet a null map, even after
    	// setProperties(null).
    	if (this.properties == null) {
    		this.properties = new HashMap();
    	}
        return properties;
    }

    public void setProperties(Map aProperties) {
        this.properties = aProperties;
    }

    public void setWorkerID(Long aWorkerID) {
        this.workerID = aWorkerID;
    }

    public Long getWorkerID() {
        return workerID;
    }

    public Long getConsumerID() {
    	Object id = getProperties().get(CONSUMER_ID_KEY);
    	// A missing key gives 0, an Integer 7 gives 7L and a String "42" gives 42L, while a
    	// non-numeric String throws NumberFormatException and any other type
    	// IllegalArgumentException.
    	return (id == null)
    		? 0
    		: getLong(id);
    }
    
    public void setConsumerID(Long aConsumerID) {
    	getProperties().put(CONSUMER_ID_KEY, aConsumerID);
    }
    
	private Long getLong(Object aValue) {
		if (aValue instanceof Number) {
			return ((Number) aValue).longValue();
		}
		else if (aValue instanceof String) {
			return Long.parseLong((String) aValue);
		}
		throw new IllegalArgumentException("Can't parse '" + aValue + "' into Long");
	}
}
