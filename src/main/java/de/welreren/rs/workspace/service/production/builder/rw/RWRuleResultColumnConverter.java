/*
 * Writes one RuleResultColumn as a column element marked with type="result", with only its name as
 * a child. Unlike condition columns, it has no type or value children.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;

public class RWRuleResultColumnConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return clazz.equals(RuleResultColumn.class);
	}

	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		// Added before the name child, because attributes must come before any child node.
		aWriter.addAttribute("type", "result");

		RuleResultColumn column = (RuleResultColumn) aValue;
		this.addDefault(aWriter, aContext, "name", column.getName());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
