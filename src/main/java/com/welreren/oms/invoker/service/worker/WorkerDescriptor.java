/*
 * Describes one worker as stored by the registry, holding its identity, profile sets, resource
 * producers, timestamps and a Properties bag. Runtime figures such as CPU load, RAM, consumer
 * counts, IP, version and status are not fields but string entries in that bag, read with defaults
 * when absent. The collection getters and getProperties create empty containers on first use, so
 * callers can add to them directly. The setters for active consumers and status synchronize on the
 * descriptor.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Информация о доступных ресурсах и возможностях Worker'а.<br>
 * Передаётся Invoker'у при запросе на новую работу, 
 * остаётся у Invoker'а в качестве описателя текущей ситуации по Worker'у.<br>
 */
public class WorkerDescriptor implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Stored as its name under worker.status and parsed back by getStatus.
     */
    public static enum Status {RUNNING, STOPPING, STOPPED, SHUTTING_DOWN}

	/** Уникальный ID Worker'а */
	private long id;

	/** Имя Worker'а, по идее, "хостовое", т.е. имя сервера */
	private String name;

	/** Доступные Invoke-профили */
	private Set<String> profiles;

	/** Доступные Resource-профили */
	private Set<String> rcmlProfiles;

	/** Список ResourceProducer'ов */
	private List<ResourceProducerServiceDescriptor> resourceFetchers; 
	
	/** Время создания */
	private Date created;
	
	/** Время последнего обновления */
	private Date updated;
	
	/** Полезные свойства */
	private Properties properties;

	/**
	 * Prints only the ID, for example id[5].
	 */
	@Override
	public String toString() {
		return "id[" + id + "]"; 
	}
		
	public long getID() {
		return id;
	}

	public void setID(long aWorkerID) {
		this.id = aWorkerID;
	}

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		this.name = aName;
	}

	public Set<String> getProfiles() {
		// Lazily created, so a new or deserialized descriptor returns an empty set rather than
		// null, and setProfiles(null) is undone by the next call.
		if (profiles == null) {
			profiles = new HashSet<String>();
		}
		return profiles;
	}

	public void setProfiles(Set<String> aProfiles) {
		this.profiles = aProfiles;
	}

	public Set<String> getRCMLProfiles() {
		if (rcmlProfiles == null) {
			rcmlProfiles = new HashSet<String>();
		}
		return rcmlProfiles;
	}

	public void setRCMLProfiles(Set<String> aProfiles) {
		this.rcmlProfiles = aProfiles;
	}

	public List<ResourceProducerServiceDescriptor> getResourceFetchers() {
		if (resourceFetchers == null) {
			resourceFetchers = new ArrayList<ResourceProducerServiceDescriptor>();
		}
		return resourceFetchers;
	}

	public void setResourceFetchers(List<ResourceProducerServiceDescriptor> aResourceFetchers) {
		this.resourceFetchers = aResourceFetchers;
	}
	
    
	/**
	 * Формирует список разрешенных процессных профилей. Если в списке для
	 * выполнения указан '*', то добавляет в него все профили доступные для
	 * обработки текущим воркером.
	 * 
	 * @return набор профилей
	 */
    public Set<String> calculateProfiles() {
        Set<String> profiles = new HashSet<String>();
        boolean hasWildcard = false;

        String p;
        // Only the part before the first dot counts, so "billing.v2" yields "billing" and "*.x"
        // counts as the wildcard.
        for (String profile : getProfiles()) {
            p = profile.split("\\.")[0];
            if ("*".equals(p)) {
                hasWildcard = true;
            } else {
                profiles.add(p);
            }
        }

        // With a wildcard, the result is the explicit profiles plus every RCML profile, added
        // unsplit. Without one the RCML set is ignored, and an empty profile set yields an empty
        // result.
        if (hasWildcard) {
            profiles.addAll(getRCMLProfiles());
        }

        return profiles;
    }


	public Date getCreated() {
		return created;
	}


	public void setCreated(Date aCreated) {
		this.created = aCreated;
	}


	public Date getUpdated() {
		return updated;
	}


	public void setUpdated(Date aUpdated) {
		this.updated = aUpdated;
	}


	public Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}


	public void setProperties(Properties aProperties) {
		this.properties = aProperties;
	}
	
	/**
	 * Each of these accessors returns the stored string or a fixed default, so callers parse
	 * numbers themselves. The defaults are "0.0" for CPU load, "0" for RAM and counts, and "" for
	 * text.
	 */
	public String getCPULoad() {
		return getProperties().getProperty("cpu.load", "0.0");
	}
	
	public String getCPUInfo() {
		return getProperties().getProperty("cpu.info", "");
	}
	
	public String getOSName() {
		return getProperties().getProperty("os.name", "");
	}
	
	public String getFreeRAM() {
		return getProperties().getProperty("ram.free", "0");
	}
	
	public String getTotalRAM() {
		return getProperties().getProperty("ram.total", "0");
	}

	public String getActiveConsumers() {
		return getProperties().getProperty("worker.consumer.active", "0");
	}
	
	/**
	 * Счётчик в {@linkplain #getProperties()} изменяется с синхронизацией
	 * на самом WorkerDescriptor.
	 */
	public synchronized void setActiveConsumers(int aValue) {
		getProperties().setProperty("worker.consumer.active", String.valueOf(aValue));
	}

	public String getMaxConsumers() {
		return getProperties().getProperty("worker.consumer.max", "0");
	}

	public String getSleepTime() {
		return getProperties().getProperty("worker.sleeptime", "0");
	}
	
	public String getIP() {
		return getProperties().getProperty("worker.ip", "");
	}
	
	public String getVersion() {
	    Properties p = getProperties();
		// Missing parts default independently, so release 3 with no build number gives
		// "3.UNKNOWN".
		return p.getProperty("worker.release.name", "UNKNOWN") + 
			"." + 
			p.getProperty("worker.build.number", "UNKNOWN"); 
		}

	public Status getStatus() {
		// Defaults to RUNNING when unset, while a stored value that is not an exact constant name
		// throws IllegalArgumentException from Enum.valueOf.
		return Status.valueOf(getProperties().getProperty("worker.status", Status.RUNNING.toString()));
	}
	
	public synchronized void setStatus(Status aStatus) {
		getProperties().setProperty("worker.status", aStatus.toString());
	}
}
