/*
 * XStream converter for rule result columns, which carry only a name: marshal tags the element
 * with a "type" attribute of "result" and writes the name, and unmarshal reads that single name
 * into a new column.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

public class RuleResultColumnConverter extends AbstractIOConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return clazz.equals(RuleResultColumn.class);
	}

	@Override
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		// Uses the same attribute name as RuleConditionColumnConverter, with the value "result"
		// instead of "condition", so the written XML records which kind of column each element
		// holds.
		aWriter.addAttribute("type", "result");
		RuleResultColumn column = (RuleResultColumn)aValue;
		addString (aWriter, "name", column.getName());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		RuleResultColumn column = new RuleResultColumn();
		column.setName(getString(aReader));
		return column;
	};

}
