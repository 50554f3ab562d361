/*
 * Writes one RuleConditionColumn as a column element marked with type="condition", followed by its
 * name, type and value as child nodes. The type attribute marks the column kind, and the type
 * child holds the column's own type.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;

public class RWRuleConditionColumnConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return clazz.equals(RuleConditionColumn.class);
	}

	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		// Attributes have to be added to the current node before any child node is started, so
		// this comes before the addDefault calls.
		aWriter.addAttribute("type", "condition");

		RuleConditionColumn column = (RuleConditionColumn) aValue;
		this.addDefault(aWriter, aContext, "name", column.getName());
		this.addDefault(aWriter, aContext, "type", column.getType());
		this.addDefault(aWriter, aContext, "value", column.getValue());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
