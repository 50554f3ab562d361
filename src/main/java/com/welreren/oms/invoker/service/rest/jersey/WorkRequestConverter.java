/*
 * Converts a WorkRequest to and from XStream elements: an optional workerId, a capabilities
 * element, then the request properties. Each capability child carries correllationId and available
 * as attributes, with an optional nested properties element written and read by ConverterUtils. A
 * capability's Properties are passed to marshalProperties as a string-keyed map, and on reading
 * they are rebuilt as Properties with every value turned into a string. unmarshal takes top-level
 * children in any order and ignores unknown names.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.AbstractConverter;
import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.WorkRequest;
import com.welreren.oms.invoker.service.worker.WorkerCapability;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A worker's request for work: its id, one capability per kind of process it can take (with how
 * many and the properties a process must match) and the request properties.
 */
public class WorkRequestConverter extends AbstractConverter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return WorkRequest.class.equals(aClass);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		WorkRequest request = (WorkRequest)aObject;
		if (request.getWorkerID() != null) {
			addString(aWriter, "workerId", String.valueOf(request.getWorkerID()));
		}
		aWriter.startNode("capabilities");
		if (request.getCapabilities() != null) {
			for (WorkerCapability capability : request.getCapabilities()) {
				aWriter.startNode("capability");
				aWriter.addAttribute("correllationId", String.valueOf(capability.getCorrellationID()));
				aWriter.addAttribute("available", String.valueOf(capability.getAvailable()));
				if (capability.getProperties() != null) {
					// Properties is a Map of Object to Object, so it is cast through the wildcard
					// Map to match the signature of marshalProperties.
					ConverterUtils.marshalProperties((Map<String, ?>)(Map<?, ?>)capability.getProperties(), aWriter, aContext);
				}
				aWriter.endNode();
			}
		}
		aWriter.endNode();
		// Request properties are written as the last child on every call, whether or not
		// capabilities exist.
		ConverterUtils.marshalProperties(request.getProperties(), aWriter, aContext);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		WorkRequest request = new WorkRequest();
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String node = aReader.getNodeName();
			if ("workerId".equals(node)) {
				// A non-numeric workerId makes Long.valueOf throw NumberFormatException and aborts
				// the whole read.
				request.setWorkerID(Long.valueOf(aReader.getValue()));
			}
			else if ("capabilities".equals(node)) {
				// A HashSet keeps no order, so capabilities do not come back in their stream
				// order.
				Set<WorkerCapability> capabilities = new HashSet<WorkerCapability>();
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					WorkerCapability capability = new WorkerCapability();
					// Both attributes are required: a missing or non-integer value makes
					// Integer.parseInt throw NumberFormatException.
					capability.setCorrellationID(Integer.parseInt(aReader.getAttribute("correllationId")));
					capability.setAvailable(Integer.parseInt(aReader.getAttribute("available")));
					// Only the first child of a capability is read, and its name is not checked;
					// it is taken to be the properties element.
					if (aReader.hasMoreChildren()) {
						aReader.moveDown();
						Properties properties = new Properties();
						for (Map.Entry<String, ?> e : ConverterUtils.unmarshalProperties(aReader, aContext).entrySet()) {
							// String.valueOf turns each value into text, for example the integer 5
							// into "5" and null into "null", because Properties holds only
							// strings.
							properties.setProperty(e.getKey(), String.valueOf(e.getValue()));
						}
						capability.setProperties(properties);
						aReader.moveUp();
					}
					capabilities.add(capability);
					aReader.moveUp();
				}
				request.setCapabilities(capabilities);
			}
			else if ("properties".equals(node)) {
				// The result is copied into a new HashMap, so the request gets its own mutable
				// map.
				request.setProperties(new HashMap<String, Object>(ConverterUtils.unmarshalProperties(aReader, aContext)));
			}
			aReader.moveUp();
		}
		return request;
	}
}
