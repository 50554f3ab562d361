/*
 * Immutable record of one process the AKI query pool is tracking: the process, its runtime
 * environment, its spool ID and the destination IP. The pool matches query results back to an item
 * by its spool ID and groups items into queries by destination IP.
 */
package com.welreren.oms.invoker.service.worker.process.aki;

import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;

public class AKIJobQueryPoolItem {
	private static final long serialVersionUID = 1l;

	private com.welreren.oms.invoker.service.process.Process process;
	private RuntimeProcessEnvironment runtime;
	private String ntSpoolID;
	private String destinationIP;

	public AKIJobQueryPoolItem(com.welreren.oms.invoker.service.process.Process aProcess, RuntimeProcessEnvironment aRuntime, String aNtSpoolID, String aDestinationIP) {
		this.process = aProcess;
		this.runtime = aRuntime;
		this.ntSpoolID = aNtSpoolID;
		this.destinationIP = aDestinationIP;
	}

	public com.welreren.oms.invoker.service.process.Process getProcess() {
		return this.process;
	}

	public RuntimeProcessEnvironment getRuntimeEnvironment() {
		return this.runtime;
	}

	public String getNtSpoolID() {
		return this.ntSpoolID;
	}

	public String getDestinationIP() {
		return this.destinationIP;
	}
}
