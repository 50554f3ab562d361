/*
 * Static helpers shared by the REST converters: they write and read a properties element whose
 * property children hold either text or a list of item children, escape and unescape angle
 * brackets, and map runtime process actions and statuses to and from their upper-case names.
 * marshalProperties picks one of two output layouts from the
 * eoms.invoker.rest.use-extended-properties system property, and unmarshalProperties accepts both
 * layouts. The enum mappers ignore case when parsing and throw IllegalArgumentException for
 * anything they do not recognise.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.worker.RuntimeProcessAction;
import com.welreren.oms.invoker.service.worker.RuntimeProcessStatus;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverterUtils {
	private interface PropertyMarshaler {
		void marshal(String aKey, Object aProperty, HierarchicalStreamWriter aWriter);
	};
	
	private static PropertyMarshaler propertyMarshaler;

	public static void marshalProperties(Map<String, ?> aProperties, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		// A null map writes no properties element at all.
		if (aProperties == null) {
			return;
		}
		// Keys are sorted so output order is stable, e.g. keys b and a are written as a then b.
		List<String> keys = new ArrayList<String>(aProperties.keySet());
		Collections.sort(keys);
		
		PropertyMarshaler marshaler = getPropertyMarshaler();
		
		aWriter.startNode("properties");
		for (String key: keys) {
			marshaler.marshal(key, aProperties.get(key), aWriter);
		}
		aWriter.endNode();
	}
	
	/**
	 * Expects the reader on the properties element; each property or extendedProperty child
	 * becomes one map entry and other children are skipped.
	 */
	public static Map<String, ?> unmarshalProperties(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		Map<String, Object> properties = new HashMap<String, Object>();
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String nodeName = aReader.getNodeName();
			if ("property".equals(nodeName) || "extendedProperty".equals(nodeName)) {
				String name = aReader.getAttribute("name");
				Object value;
				// A property with child elements is read as the list of its item texts, one
				// without children as plain text.
				if (aReader.hasMoreChildren()) {
					List<String> coll = new ArrayList<String>();
					while (aReader.hasMoreChildren()) {
						aReader.moveDown();
						if ("item".equals(aReader.getNodeName())) {
							coll.add(fromXMLSafeString(aReader.getValue()));
						}
						aReader.moveUp();
					}
					value = coll;
				}
				else {
					value = fromXMLSafeString(aReader.getValue());
				}
					
				// In the extended layout a list is written twice, first as text in property and
				// then as items in extendedProperty; the later element overwrites the earlier
				// entry under the same name, so the map ends up holding the list.
				properties.put(fromXMLSafeString(name), value);
			}
			aReader.moveUp();
		}
		
		return properties;
	}

	public static String fromXMLSafeString(String aString) {
		// Unlike the AbstractConverter helper, null becomes an empty string here.
		if (aString == null) {
			return "";
		}
		
		aString = aString.replace("&lt;", "<");
		aString = aString.replace("&gt;", ">");
		return aString;
	}

	public static String toXMLSafeString(String aString) {
		if (aString == null) {
			return "";
		}
		
		aString = aString.replace("<", "&lt;");
		aString = aString.replace(">", "&gt;");
		return aString;
	}
	
	public static String getRuntimeProcessActionString(RuntimeProcessAction aAction) {
		if (aAction == RuntimeProcessAction.ABORT) {
			return "ABORT";
		}
		else if (aAction == RuntimeProcessAction.CONTINUE) {
			return "CONTINUE";
		}
		else if (aAction == RuntimeProcessAction.PAUSE) {
			return "PAUSE";
		}
		// Reached for null or any action not listed above.
		throw new IllegalArgumentException("can't stringify unknown process action[" + aAction + "]");
	}

	public static RuntimeProcessAction parseRuntimeProcessAction(String aActionString) {
		if ("ABORT".equalsIgnoreCase(aActionString)) {
			return RuntimeProcessAction.ABORT;
		}
		else if ("CONTINUE".equalsIgnoreCase(aActionString)) {
			return RuntimeProcessAction.CONTINUE;
		}
		else if ("PAUSE".equalsIgnoreCase(aActionString)) {
			return RuntimeProcessAction.PAUSE;
		}
		// Null also lands here, since the literals are the receivers of equalsIgnoreCase.
		throw new IllegalArgumentException("can't parse unknown process action[" + aActionString + "]");
	}
	
	public static String getRuntimeProcessStatusString(RuntimeProcessStatus aStatus) {
		if (aStatus == RuntimeProcessStatus.NOT_STARTED) {
			return "NOT_STARTED";
		}
		else if (aStatus == RuntimeProcessStatus.RUNNING) {
			return "RUNNING";
		}
		else if (aStatus == RuntimeProcessStatus.TERMINATED) {
			return "TERMINATED";
		}
		else if (aStatus == RuntimeProcessStatus.IDLE) {
			return "IDLE";
		}
		throw new IllegalArgumentException("can't stringify unknown process status[" + aStatus + "]");
	}

	
	public static RuntimeProcessStatus parseRuntimeProcessStatus(String aStatusString) {
		if ("NOT_STARTED".equalsIgnoreCase(aStatusString)) {
			return RuntimeProcessStatus.NOT_STARTED;
		}
		else if ("RUNNING".equalsIgnoreCase(aStatusString)) {
			return RuntimeProcessStatus.RUNNING;
		}
		else if ("TERMINATED".equalsIgnoreCase(aStatusString)) {
			return RuntimeProcessStatus.TERMINATED;
		}
		else if ("IDLE".equalsIgnoreCase(aStatusString)) {
			return RuntimeProcessStatus.IDLE;
		}
		throw new IllegalArgumentException("can't parse unknown process status[" + aStatusString + "]");
	}
	
	private static PropertyMarshaler getPropertyMarshaler() {
		if (propertyMarshaler == null) {
			// Only true, ignoring case and surrounding spaces, enables the extended layout; an
			// unset property means false.
			boolean useExtendedProperty = "true".equalsIgnoreCase(System.getProperty("eoms.invoker.rest.use-extended-properties", "false").trim());
			if (useExtendedProperty) {
				return new PropertyMarshaler() {
					@Override
					public void marshal(String aKey, Object aProperty, HierarchicalStreamWriter aWriter) {
						// Extended layout: the property element always carries the value's
						// toString, so a list also appears as text such as [a, b] for an
						// ArrayList, and its items are then repeated in a separate
						// extendedProperty element.
						aWriter.startNode("property");
						aWriter.addAttribute("name", toXMLSafeString(aKey));
						if (aProperty != null) {
							aWriter.setValue(toXMLSafeString(aProperty.toString()));
						}
						aWriter.endNode();
						
						if (aProperty instanceof List) {
							aWriter.startNode("extendedProperty");
							aWriter.addAttribute("name", aKey);
							for (Object item: (List)aProperty) {
								aWriter.startNode("item");
								aWriter.setValue(toXMLSafeString(item.toString()));
								aWriter.endNode();
							}
							aWriter.endNode();
						}
					}
				};
			}
			else {
				return new PropertyMarshaler() {
					@Override
					public void marshal(String aKey, Object aProperty, HierarchicalStreamWriter aWriter) {
						// Default layout: a list becomes item children inside the property
						// element, any other non-null value its text, and null an empty element.
						aWriter.startNode("property");
						aWriter.addAttribute("name", toXMLSafeString(aKey));
						if (aProperty instanceof List) {
							for (Object item: (List)aProperty) {
								aWriter.startNode("item");
								aWriter.setValue(toXMLSafeString(item.toString()));
								aWriter.endNode();
							}
						}
						else if (aProperty != null) {
							aWriter.setValue(toXMLSafeString(aProperty.toString()));
						}
						aWriter.endNode();
					}
				};
			}
		}
		return propertyMarshaler;
	}
}
