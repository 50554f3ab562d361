/*
 * Converts a Process to and from XML for the REST layer. marshal writes id, status, priority, the
 * optional worker, four timestamps, the resources list and the properties block in a fixed order.
 * unmarshal reads children in any order, matching them by element name and skipping unknown ones,
 * so marshal's output can be read back. Status and date text follow the shared AbstractConverter
 * conventions.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessResource;
import com.welreren.oms.invoker.service.process.ProcessStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProcessConverter extends AbstractConverter {
	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return Process.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		Process process = (Process)aObject;
		aWriter.startNode("id");
		aWriter.setValue(String.valueOf(process.getID()));
		aWriter.endNode();
		
		// Uses the shared activated/lowercase mapping, which parseProcessStatus reads back.
		addProcessStatus(aWriter, "status", process.getStatus());
		
		aWriter.startNode("priority");
		aWriter.setValue(String.valueOf(process.getPriority()));
		aWriter.endNode();
		
		// Worker is written only when set; unmarshal leaves it unset when the element is absent.
		if (process.getWorker() != null) {
			aWriter.startNode("worker");
			aWriter.setValue(String.valueOf(process.getWorker()));
			aWriter.endNode();
		}
		
		// Element names differ from the getters: created is written as scheduled and started as
		// activated; null dates are omitted.
		addDate(aWriter, "scheduled", process.getCreated());
		addDate(aWriter, "activated", process.getStarted());
		addDate(aWriter, "terminated", process.getTerminated());
		addDate(aWriter, "expires", process.getExpires());
		
		// The resources element is always written, even for an empty list, so getResources must
		// not return null.
		aWriter.startNode("resources");
		for (ProcessResource resource: process.getResources()) {
			aWriter.startNode("resource");
            if (resource.getLockID() != null) {
                aWriter.addAttribute("lockId", String.valueOf(resource.getLockID()));
            }
            // The resource id becomes the element text; lockId is only an attribute.
            aWriter.setValue(resource.getResourceID());
            aWriter.endNode();
		}
		aWriter.endNode();

		// Properties come last and are left out entirely when the map is null.
		ConverterUtils.marshalProperties(process.getProperties(), aWriter, aContext);
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		Process process = new Process();
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			if ("id".equals(aReader.getNodeName())) {
				// Numeric fields are parsed strictly, so non-numeric text throws
				// NumberFormatException and aborts the whole process.
				process.setID(Long.parseLong(aReader.getValue()));
			}
			else if ("status".equals(aReader.getNodeName())) {
				process.setStatus(parseProcessStatus(aReader.getValue()));
			}
			else if ("priority".equals(aReader.getNodeName())) {
				process.setPriority(Integer.parseInt(aReader.getValue()));
			}
			else if ("worker".equals(aReader.getNodeName())) {
				process.setWorker(Long.parseLong(aReader.getValue()));
			}
			else if ("scheduled".equals(aReader.getNodeName())) {
				process.setCreated(parseDate(aReader.getValue()));
			}
			else if ("activated".equals(aReader.getNodeName())) {
				process.setStarted(parseDate(aReader.getValue()));
			}
			else if ("terminated".equals(aReader.getNodeName())) {
				process.setTerminated(parseDate(aReader.getValue()));
			}
			else if ("expires".equals(aReader.getNodeName())) {
				process.setExpires(parseDate(aReader.getValue()));
			}
			else if ("resources".equals(aReader.getNodeName())) {
				List<ProcessResource> resources = new ArrayList<ProcessResource>();
				// The inner loop has its own moveDown/moveUp pair, leaving the reader on resources
				// for the outer moveUp.
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					if ("resource".equals(aReader.getNodeName())) {
						ProcessResource resource = new ProcessResource();
						// lockId is written only for locked resources
						String lockId = aReader.getAttribute("lockId");
						if (lockId != null) {
							resource.setLockID(Long.parseLong(lockId));
						}
						resource.setResourceID(aReader.getValue());
						resources.add(resource);
					}
					aReader.moveUp();
				}
				process.setResources(resources);
			}
			else if ("properties".equals(aReader.getNodeName())) {
				// unmarshalProperties consumes the properties children itself, so the outer moveUp
				// still pairs with this moveDown.
				process.setProperties(ConverterUtils.unmarshalProperties(aReader, aContext));
			}
			aReader.moveUp();
		}

		return process;
	}
	
	/**
	 * Same mapping as getProcessStatus: unrecognised text becomes TERMINATED.
	 */
	protected ProcessStatus parseProcessStatus(String aStatusString) {
		if (aStatusString.equalsIgnoreCase("scheduled")) {
			return ProcessStatus.SCHEDULED;
		}
		if (aStatusString.equalsIgnoreCase("activated")) {
			return ProcessStatus.ACTIVE;
		}
		return ProcessStatus.TERMINATED;
	}
	
	@Override
	protected Date parseDate(String aDateString) {
		try {
			Date date = new SimpleDateFormat(TIMESTAMP_FORMAT).parse(aDateString);
			return date;
		}
		catch (ParseException e) {
		}
		return null;
	}
}
