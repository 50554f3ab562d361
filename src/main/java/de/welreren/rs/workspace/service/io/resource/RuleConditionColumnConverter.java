/*
 * XStream converter for rule condition columns. marshal writes a "type" attribute of "condition",
 * then name, column type and value as child values, and unmarshal reads those three back in the
 * same order into a new column. canConvert matches only this exact class, so subclasses need their
 * own converter.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleColumnType;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;

public class RuleConditionColumnConverter extends AbstractIOConverter {

	@Override
	public boolean canConvert(Class clazz) {
		return clazz.equals(RuleConditionColumn.class);
	}

	@Override
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		aWriter.addAttribute("type", "condition");
		RuleConditionColumn column = (RuleConditionColumn)aValue;
		addString (aWriter, "name", column.getName());
		// This "type" child holds the RuleColumnType, which is separate from the "type" attribute
		// that marks the column kind.
		addEnum (aWriter, "type", column.getType());
		addString (aWriter, "value", column.getValue());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		RuleConditionColumn column = new RuleConditionColumn();
		// getString and getEnum take no field name here, so the reads must stay in marshal's order
		// of name, type, value; reordering one side alone breaks round-tripping.
		column.setName(getString(aReader));
		column.setType(getEnum(aReader, RuleColumnType.class));
		column.setValue(getString(aReader));
		return column;
	};

}
