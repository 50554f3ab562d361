/*
 * XStream converter for UpdateRequest. marshal writes an updates element holding one update per
 * ProcessUpdate, with processId, status and waitForNextUpdate attributes and a properties child,
 * followed by the request-level properties. unmarshal matches children by name, skips unknown ones
 * and always returns a non-null set of updates.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.AbstractConverter;
import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.ProcessUpdate;
import com.welreren.oms.invoker.service.worker.UpdateRequest;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A worker's report on its running processes: per process its runtime status, when the next
 * report comes and its properties.
 */
public class UpdateRequestConverter extends AbstractConverter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		// Exact class only, so subclasses of UpdateRequest are not handled here.
		return UpdateRequest.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		UpdateRequest request = (UpdateRequest)aObject;
		aWriter.startNode("updates");
		// A null set of updates writes an empty updates element, which reads back as an empty set,
		// not null.
		if (request.getUpdates() != null) {
			for (ProcessUpdate update : request.getUpdates()) {
				aWriter.startNode("update");
				aWriter.addAttribute("processId", String.valueOf(update.getProcessID()));
				// Written with ConverterUtils' status string and read back with its
				// parseRuntimeProcessStatus.
				aWriter.addAttribute("status", ConverterUtils.getRuntimeProcessStatusString(update.getStatus()));
				aWriter.addAttribute("waitForNextUpdate", String.valueOf(update.getWaitForNextUpdate()));
				ConverterUtils.marshalProperties(update.getProperties(), aWriter, aContext);
				aWriter.endNode();
			}
		}
		aWriter.endNode();
		ConverterUtils.marshalProperties(request.getProperties(), aWriter, aContext);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		UpdateRequest request = new UpdateRequest();
		// Created before the loop, so input without an updates element still gives an empty set.
		request.setUpdates(new HashSet<ProcessUpdate>());
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String node = aReader.getNodeName();
			if ("updates".equals(node)) {
				Set<ProcessUpdate> updates = request.getUpdates();
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					// A missing processId or waitForNextUpdate attribute makes Long.parseLong
					// throw NumberFormatException, which rejects the whole request.
					ProcessUpdate update = new ProcessUpdate(Long.parseLong(aReader.getAttribute("processId")),
							ConverterUtils.parseRuntimeProcessStatus(aReader.getAttribute("status")));
					update.setWaitForNextUpdate(Long.parseLong(aReader.getAttribute("waitForNextUpdate")));
					// Only the first child of an update is read, one level down, as its
					// properties; copying them into a HashMap leaves the result mutable.
					if (aReader.hasMoreChildren()) {
						aReader.moveDown();
						update.setProperties(new HashMap<String, Object>(ConverterUtils.unmarshalProperties(aReader, aContext)));
						aReader.moveUp();
					}
					updates.add(update);
					aReader.moveUp();
				}
			}
			else if ("properties".equals(node)) {
				// Unlike update properties, these are read with the reader on the properties
				// element itself.
				request.setProperties(new HashMap<String, Object>(ConverterUtils.unmarshalProperties(aReader, aContext)));
			}
			aReader.moveUp();
		}
		return request;
	}
}
