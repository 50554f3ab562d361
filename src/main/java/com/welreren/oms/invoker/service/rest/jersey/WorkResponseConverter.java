/*
 * Converts a WorkResponse to and from XStream elements. sleep and shouldShutdown are written
 * unconditionally, followed by an entries element. Each entry carries a correllationId attribute
 * and one process child, whose contents are written and read by a ProcessConverter held by this
 * converter. marshal opens the process element before delegating, and unmarshal steps into it
 * before delegating, so ProcessConverter works at the same level in both directions.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.rest.AbstractConverter;
import com.welreren.oms.invoker.service.rest.ProcessConverter;
import com.welreren.oms.invoker.service.worker.WorkResponse;
import com.welreren.oms.invoker.service.worker.WorkResponseEntry;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Set;

/**
 * The server's answer to a work request: how long to sleep, whether to shut down, and one entry
 * per process handed to the worker (the process in the form of ProcessConverter).
 */
public class WorkResponseConverter extends AbstractConverter {
	/**
	 * The ProcessConverter is called directly rather than through the marshalling context, so
	 * processes always use its element layout inside an entry.
	 */
	private final ProcessConverter processConverter = new ProcessConverter();

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return WorkResponse.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		WorkResponse response = (WorkResponse)aObject;
		// sleep is read back with Long.parseLong, so its text must be a whole number or unmarshal
		// throws NumberFormatException.
		addString(aWriter, "sleep", String.valueOf(response.getSleep()));
		addString(aWriter, "shouldShutdown", String.valueOf(response.getShouldShutdown()));
		aWriter.startNode("entries");
		if (response.getEntries() != null) {
			for (WorkResponseEntry entry : response.getEntries()) {
				aWriter.startNode("entry");
				aWriter.addAttribute("correllationId", String.valueOf(entry.getCorrellationID()));
				// The process element wraps the converter's output; ProcessConverter writes only
				// the children inside it.
				aWriter.startNode("process");
				processConverter.marshal(entry.getProcess(), aWriter, aContext);
				aWriter.endNode();
				aWriter.endNode();
			}
		}
		aWriter.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		WorkResponse response = new WorkResponse();
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String node = aReader.getNodeName();
			if ("sleep".equals(node)) {
				response.setSleep(Long.parseLong(aReader.getValue()));
			}
			else if ("shouldShutdown".equals(node)) {
				// Boolean.parseBoolean never throws: any text other than "true", in any letter
				// case, gives false.
				response.setShouldShutdown(Boolean.parseBoolean(aReader.getValue()));
			}
			else if ("entries".equals(node)) {
				// Entries are collected in a HashSet, so their stream order is not kept.
				Set<WorkResponseEntry> entries = new HashSet<WorkResponseEntry>();
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					WorkResponseEntry entry = new WorkResponseEntry();
					entry.setCorrellationID(Integer.parseInt(aReader.getAttribute("correllationId")));
					// This steps into the entry's first child without checking its name, taking it
					// to be the process element that marshal wrote.
					aReader.moveDown();
					entry.setProcess((Process)processConverter.unmarshal(aReader, aContext));
					// This returns from the process element before leaving the entry, so the two
					// moveUp calls match the two moveDown calls.
					aReader.moveUp();
					entries.add(entry);
					aReader.moveUp();
				}
				response.setEntries(entries);
			}
			aReader.moveUp();
		}
		return response;
	}
}
