/*
 * Writes a business-rule line for XStream as a single cells element holding one cell element per
 * cell; the caller names the line element itself. Only the exact RuleLine class is accepted, and
 * unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;

/**
 * Converter for business-rule line objects.
 * 
 */
public class RuleLineConverter extends AbstractConverter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.xstream.AbstractConverter#canConvert(java.lang.Class)
	 */
	public boolean canConvert(Class aClass) {
		return aClass.equals(RuleLine.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RuleLine line = (RuleLine)aValue;
		// Each cell's columnName field appears as column through the field alias
		// RuleResourceBuilder sets on the shared XSTREAM.
		addDefaultCollection(aWriter, aContext, "cells", "cell", line.getCells());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
	 * com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		// NO UNMARSHAL
		return null;
	}

}
