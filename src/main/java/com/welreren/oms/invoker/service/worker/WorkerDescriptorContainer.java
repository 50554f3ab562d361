/*
 * Serializable pairing of one worker descriptor with a list of processes. The list is created
 * empty on first read, while the descriptor stays null until set.
 */
package com.welreren.oms.invoker.service.worker;

import com.welreren.oms.invoker.service.process.Process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WorkerDescriptorContainer implements Serializable {
  private static final long serialVersionUID = 1L;
  
	private WorkerDescriptor workerDescriptor;
	
	private List<Process> processes;

	public List<Process> getProcesses() {
		// setProcesses(null) does no harm, since the next read replaces it with a new empty list.
		if (processes == null) {
			processes = new ArrayList<Process>();
		}
		return processes;
	}

	public void setProcesses(List<Process> aProcesses) {
		this.processes = aProcesses;
	}

	public WorkerDescriptor getWorkerDescriptor() {
		return workerDescriptor;
	}

	public void setWorkerDescriptor(WorkerDescriptor aWorkerDescriptor) {
		this.workerDescriptor = aWorkerDescriptor;
	}
}
