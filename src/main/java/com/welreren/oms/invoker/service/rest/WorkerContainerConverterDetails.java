/*
 * Writes a worker descriptor together with a short summary of its processes. The descriptor part
 * comes from the inherited marshalWorkerDescriptor. Each process is then written with only its id,
 * optional name, status and scheduled and activated dates, less than ProcessConverter writes.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.worker.WorkerDescriptorContainer;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

public class WorkerContainerConverterDetails extends WorkerConverterDetails {

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return WorkerDescriptorContainer.class.equals(aClass);
	}
	
	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		WorkerDescriptorContainer container = (WorkerDescriptorContainer)aObject;
		marshalWorkerDescriptor(container.getWorkerDescriptor(), aWriter, aContext);
		
		List<Process> list = container.getProcesses();
		// The processes element is left out when the list is empty; getProcesses must not return
		// null.
		if (!list.isEmpty()) {
			aWriter.startNode("processes");
			for (Process process : list) {
				marshalProcess(process, aWriter, aContext);
			}
			aWriter.endNode();
		}
	}

	protected void marshalProcess(Process aProcess, HierarchicalStreamWriter aWriter,
			MarshallingContext aContext) {
		aWriter.startNode("process");
		aWriter.startNode("id");
		aWriter.setValue(String.valueOf(aProcess.getID()));
		aWriter.endNode();

		// The name is taken from the eoms.process property and skipped when absent; getProperties
		// must not return null.
		Object value = aProcess.getProperties().get("eoms.process");
		if (value != null) {
			aWriter.startNode("name");
			aWriter.setValue(value.toString());
			aWriter.endNode();
		}
		
		addProcessStatus(aWriter, "status", aProcess.getStatus());
		addDate(aWriter, "scheduled", aProcess.getCreated());
		addDate(aWriter, "activated", aProcess.getStarted());
		aWriter.endNode();
	}
}
