package com.welreren.oms.invoker.service.worker.process.aki;

import com.welreren.oms.invoker.service.process.client.RuntimeProcessEnvironment;

/**
 * Lets callers register a process for AKI job queries, with its runtime, spool ID and destination,
 * and later remove it.
 */
public interface AKIJobQueryPoolService {
	void add(com.welreren.oms.invoker.service.process.Process aProcess, RuntimeProcessEnvironment aRuntime, String aNtSpoolID, String aDestinationIP);
	void remove(com.welreren.oms.invoker.service.process.Process aProcess);
}
