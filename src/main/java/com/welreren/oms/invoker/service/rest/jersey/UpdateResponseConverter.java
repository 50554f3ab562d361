/*
 * Converts an UpdateResponse to and from an XStream element tree, and back. The tree holds an
 * optional defaultAction child, then an actions element with one action child per process: the
 * process id is an attribute and the action is the text. marshal and unmarshal mirror each other,
 * and action strings pass through ConverterUtils in both directions. unmarshal accepts the
 * top-level children in any order and skips names it does not know.
 */
package com.welreren.oms.invoker.service.rest.jersey;

import com.welreren.oms.invoker.service.rest.AbstractConverter;
import com.welreren.oms.invoker.service.rest.ConverterUtils;
import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.UpdateResponse;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's answer to a status report: the action for each process it names (CONTINUE, ABORT,
 * PAUSE) and the action for every other process.
 */
public class UpdateResponseConverter extends AbstractConverter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return UpdateResponse.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		UpdateResponse response = (UpdateResponse)aObject;
		// A null default action writes no element, so unmarshal never calls setDefaultAction for
		// it.
		if (response.getDefaultAction() != null) {
			addString(aWriter, "defaultAction", ConverterUtils.getRuntimeProcessActionString(response.getDefaultAction()));
		}
		// The actions element is written even when the map is null, and unmarshal always attaches
		// a map, so a null map comes back as an empty one.
		aWriter.startNode("actions");
		if (response.getActions() != null) {
			for (Map.Entry<Long, RuntimeProcessAction> action : response.getActions().entrySet()) {
				aWriter.startNode("action");
				aWriter.addAttribute("processId", String.valueOf(action.getKey()));
				// For example, process 7 mapped to ABORT becomes an action element with
				// processId="7" and the converted ABORT string as its text.
				aWriter.setValue(ConverterUtils.getRuntimeProcessActionString(action.getValue()));
				aWriter.endNode();
			}
		}
		aWriter.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		UpdateResponse response = new UpdateResponse();
		Map<Long, RuntimeProcessAction> actions = new HashMap<Long, RuntimeProcessAction>();
		// The map is attached before reading and filled in place, so a response without an actions
		// element still gets an empty map, not null.
		response.setActions(actions);
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			if ("defaultAction".equals(aReader.getNodeName())) {
				response.setDefaultAction(ConverterUtils.parseRuntimeProcessAction(aReader.getValue()));
			}
			else if ("actions".equals(aReader.getNodeName())) {
				// Child names are not checked here: every child of actions is read as an action. A
				// missing processId makes Long.valueOf throw NumberFormatException, and a repeated
				// id keeps its last action.
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					actions.put(Long.valueOf(aReader.getAttribute("processId")),
							ConverterUtils.parseRuntimeProcessAction(aReader.getValue()));
					aReader.moveUp();
				}
			}
			// This pairs with the moveDown above for every child, recognised or not, so the reader
			// stays at the response level.
			aReader.moveUp();
		}
		return response;
	}
}
