/*
 * XStream converter for java.util.Properties: marshal writes one property element per string
 * entry, sorted by key, and unmarshal reads them back through ConverterUtils and
 * WorkerConverterDetails.toProperties.
 */
package com.welreren.oms.invoker.service.rest;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Worker properties as {@code <property name="...">value</property>} children of the root, the
 * same entries that ConverterUtils reads.
 */
public class WorkerPropertiesConverter extends AbstractConverter {

	@SuppressWarnings("unchecked")
	@Override
	public boolean canConvert(Class aClass) {
		// Exact class only, so subclasses of Properties are not handled here.
		return Properties.class.equals(aClass);
	}

	@Override
	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		Properties properties = (Properties)aObject;
		// stringPropertyNames also includes defaults but leaves out entries whose key or value is
		// not a String. Sorting gives a stable order: keys b and a are written as a, then b.
		List<String> keys = new ArrayList<String>(properties.stringPropertyNames());
		Collections.sort(keys);
		for (String key : keys) {
			aWriter.startNode("property");
			// The name and the value both pass through toXMLSafeString.
			aWriter.addAttribute("name", ConverterUtils.toXMLSafeString(key));
			aWriter.setValue(ConverterUtils.toXMLSafeString(properties.getProperty(key)));
			aWriter.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		// Values come back as text, since toProperties converts them with String.valueOf.
		return WorkerConverterDetails.toProperties(ConverterUtils.unmarshalProperties(aReader, aContext));
	}
}
