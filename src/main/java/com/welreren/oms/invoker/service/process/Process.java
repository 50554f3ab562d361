/*
 * Serializable state of one process. JobProducer receives it in JMS object messages, switches on
 * its status and reads the output locators from its properties.
 */
package com.welreren.oms.invoker.service.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A process as the OMS server keeps it: status, priority, the worker it runs on, its dates, the
 * resources it works on and its properties (the "eoms.*" keys name the script and the inputs).
 */
public class Process implements Serializable {
	/**
	 * Both ends that serialize this class must agree on this value and the field layout.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * A new instance reads as SCHEDULED until setStatus is called.
	 */
	private ProcessStatus status = ProcessStatus.SCHEDULED;
	private int priority;
	/**
	 * Boxed, so it can be null, as it is until set.
	 */
	private Long worker;
	private Date created;
	private Date started;
	private Date terminated;
	private Date expires;
	/**
	 * Starts empty, so callers can add to it without a null check unless setResources(null) was
	 * called.
	 */
	private List<ProcessResource> resources = new ArrayList<ProcessResource>();
	/**
	 * Raw map; JobProducer reads a list of ResourceLocators from it under
	 * "eoms.process.output.all".
	 */
	private Map properties = new HashMap();

	public long getID() {
		return id;
	}

	public void setID(long aID) {
		this.id = aID;
	}

	public ProcessStatus getStatus() {
		return status;
	}

	public void setStatus(ProcessStatus aStatus) {
		this.status = aStatus;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int aPriority) {
		this.priority = aPriority;
	}

	public Long getWorker() {
		return worker;
	}

	public void setWorker(Long aWorker) {
		this.worker = aWorker;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date aCreated) {
		this.created = aCreated;
	}

	public Date getStarted() {
		return started;
	}

	public void setStarted(Date aStarted) {
		this.started = aStarted;
	}

	public Date getTerminated() {
		return terminated;
	}

	public void setTerminated(Date aTerminated) {
		this.terminated = aTerminated;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date aExpires) {
		this.expires = aExpires;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it change this process.
	 */
	public List<ProcessResource> getResources() {
		return resources;
	}

	public void setResources(List<ProcessResource> aResources) {
		this.resources = aResources;
	}

	/**
	 * Returns the live map, so changes made through it change this process.
	 */
	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map aProperties) {
		this.properties = aProperties;
	}

	@Override
	public String toString() {
		// Shows only id and status, for example "process[17, ACTIVE]".
		return "process[" + id + ", " + status + "]";
	}
}
