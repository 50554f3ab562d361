package com.welreren.oms.invoker.service.process;

/**
 * Life cycle of a process on the OMS server: scheduled, handed to a worker, ended.
 */
public enum ProcessStatus {
	SCHEDULED, ACTIVE, TERMINATED
}
