/*
 * XStream converter for rule lines, whose only content is their cells. marshal writes them through
 * the marshalling context as a "cells" collection of "cell" entries, and unmarshal rebuilds that
 * list with RuleCell as the element type into a new line. canConvert matches only this exact
 * class.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;

public class RuleLineConverter extends AbstractIOConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return clazz.equals(RuleLine.class);
	}

	@Override
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RuleLine line = (RuleLine)aValue;
		addDefaultCollection (aWriter, aContext, "cells", "cell", line.getCells());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		RuleLine line = new RuleLine();
		// The line is filled only after getDefaultCollection has read every cell, and it receives
		// the new line as well as the element type.
		line.setCells(getDefaultCollection (aReader, aContext, line, RuleCell.class));
		return line;
	};

}
