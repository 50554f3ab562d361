/*
 * XStream converter for WorkerDescriptor. marshal writes the children in a fixed order, while
 * unmarshal matches them by name in any order and skips unknown ones. Resource fetchers are
 * written as fetcher elements with id and type attributes and a properties child, and their
 * property values come back as strings. toMap and toProperties bridge java.util.Properties and the
 * maps ConverterUtils uses, and WorkerPropertiesConverter uses them too.
 */
package com.welreren.oms.invoker.service.rest;

import com.welreren.oms.invoker.service.resource.ResourceProducerServiceDescriptor;
import com.welreren.oms.invoker.service.worker.WorkerDescriptor;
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
 * A worker descriptor with all its details: id, name, dates, profiles, resource producers and
 * properties. Unknown elements are skipped on reading.
 */
public class WorkerConverterDetails extends AbstractConverter {

	/**
	 * Matches the exact class only, so subclasses of WorkerDescriptor are not handled here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		return WorkerDescriptor.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		marshalWorkerDescriptor((WorkerDescriptor)aObject, aWriter, aContext);
	}

	protected void marshalWorkerDescriptor(WorkerDescriptor aDescriptor, HierarchicalStreamWriter aWriter,
			MarshallingContext aContext) {
		// Written in decimal and read back with Long.parseLong; a non-numeric id fails
		// unmarshalling with NumberFormatException.
		addString(aWriter, "id", String.valueOf(aDescriptor.getID()));
		addString(aWriter, "name", aDescriptor.getName());
		addDate(aWriter, "created", aDescriptor.getCreated());
		addDate(aWriter, "updated", aDescriptor.getUpdated());
		// The profile sets and the fetcher collection are iterated directly, so they must not be
		// null; an empty one writes an empty element.
		addProfiles(aWriter, "profiles", aDescriptor.getProfiles());
		addProfiles(aWriter, "rcmlProfiles", aDescriptor.getRCMLProfiles());
		aWriter.startNode("resourceFetchers");
		for (ResourceProducerServiceDescriptor fetcher : aDescriptor.getResourceFetchers()) {
			aWriter.startNode("fetcher");
			aWriter.addAttribute("id", fetcher.getID());
			aWriter.addAttribute("type", fetcher.getServiceType());
			ConverterUtils.marshalProperties(fetcher.getProperties(), aWriter, aContext);
			aWriter.endNode();
		}
		aWriter.endNode();
		// Passes the descriptor's Properties itself, viewed as a map, not a copy.
		ConverterUtils.marshalProperties(toMap(aDescriptor.getProperties()), aWriter, aContext);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		WorkerDescriptor descriptor = new WorkerDescriptor();
		// Each child is entered once and left at the end, whatever its name, so every branch must
		// return the reader to the child's level before the moveUp below.
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			String node = aReader.getNodeName();
			if ("id".equals(node)) {
				descriptor.setID(Long.parseLong(aReader.getValue()));
			}
			else if ("name".equals(node)) {
				descriptor.setName(aReader.getValue());
			}
			else if ("created".equals(node)) {
				descriptor.setCreated(parseDate(aReader.getValue()));
			}
			else if ("updated".equals(node)) {
				descriptor.setUpdated(parseDate(aReader.getValue()));
			}
			else if ("profiles".equals(node)) {
				descriptor.setProfiles(readProfiles(aReader));
			}
			else if ("rcmlProfiles".equals(node)) {
				descriptor.setRCMLProfiles(readProfiles(aReader));
			}
			else if ("resourceFetchers".equals(node)) {
				while (aReader.hasMoreChildren()) {
					aReader.moveDown();
					// Missing attributes give a null id or type.
					String id = aReader.getAttribute("id");
					String type = aReader.getAttribute("type");
					Map<String, String> properties = new HashMap<String, String>();
					// Only the fetcher's first child is read, and it is read as the properties.
					if (aReader.hasMoreChildren()) {
						aReader.moveDown();
						for (Map.Entry<String, ?> e : ConverterUtils.unmarshalProperties(aReader, aContext).entrySet()) {
							// Values are turned into text with String.valueOf, so 5 becomes "5"
							// and null becomes "null".
							properties.put(e.getKey(), String.valueOf(e.getValue()));
						}
						aReader.moveUp();
					}
					// Adds to the descriptor's own collection, so a new WorkerDescriptor must
					// return a mutable one.
					descriptor.getResourceFetchers().add(new ResourceProducerServiceDescriptor(id, type, properties));
					aReader.moveUp();
				}
			}
			else if ("properties".equals(node)) {
				// Unlike fetcher properties, these are read with the reader on the properties
				// element itself.
				descriptor.setProperties(toProperties(ConverterUtils.unmarshalProperties(aReader, aContext)));
			}
			aReader.moveUp();
		}
		return descriptor;
	}

	private void addProfiles(HierarchicalStreamWriter aWriter, String aTag, Set<String> aProfiles) {
		aWriter.startNode(aTag);
		for (String profile : aProfiles) {
			addString(aWriter, "profile", profile);
		}
		aWriter.endNode();
	}

	/**
	 * Each child's text becomes a profile, whatever the child is named; duplicates collapse in the
	 * set.
	 */
	private Set<String> readProfiles(HierarchicalStreamReader aReader) {
		Set<String> profiles = new HashSet<String>();
		while (aReader.hasMoreChildren()) {
			aReader.moveDown();
			profiles.add(aReader.getValue());
			aReader.moveUp();
		}
		return profiles;
	}

	@SuppressWarnings("unchecked")
	static Map<String, ?> toMap(Properties aProperties) {
		return (Map<String, ?>)(Map<?, ?>)aProperties;
	}

	/**
	 * Copies entries into new Properties with values made text by String.valueOf; a null key makes
	 * setProperty throw.
	 */
	static Properties toProperties(Map<String, ?> aMap) {
		Properties properties = new Properties();
		for (Map.Entry<String, ?> e : aMap.entrySet()) {
			properties.setProperty(e.getKey(), String.valueOf(e.getValue()));
		}
		return properties;
	}
}
