/*
 * Serializable holder for a process ID and process group, which toProperties turns into two worker
 * property keys.
 */
package com.welreren.oms.invoker.service.worker.process;

import java.io.Serializable;
import java.util.Properties;

public class OMSWorkerCapability implements Serializable {
	private static final long serialVersionUID = 1l;

	private String processID;
	private String processGroup;

	public String getProcessID() {
		return processID;
	}

	public void setProcessID(String aProcessID) {
		this.processID = aProcessID;
	}

	public String getProcessGroup() {
		return processGroup;
	}

	public void setProcessGroup(String aProcessGroup) {
		this.processGroup = aProcessGroup;
	}

	/**
	 * Properties is a Hashtable, so a null value makes put throw NullPointerException; both fields
	 * must be set before this is called.
	 */
	public Properties toProperties() {
		Properties p = new Properties();
		p.put("eoms.worker.process", this.processID);
		p.put("eoms.worker.process.group", this.processGroup);
		return p;
	}
}
