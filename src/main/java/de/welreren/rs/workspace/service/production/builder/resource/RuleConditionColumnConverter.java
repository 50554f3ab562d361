/*
 * Writes a business-rule condition column as XML for XStream: a type attribute set to condition,
 * then name, type and value child elements. canConvert matches only the exact class, and unmarshal
 * returns null, so the conversion runs one way.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;

/**
 * Konverter für das Spaltenobjekt einer Bedingung der Business-Rules.
 * 
 */
public class RuleConditionColumnConverter extends AbstractConverter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.xstream.AbstractConverter#canConvert(java.lang.Class)
	 */
	public boolean canConvert(Class aClass) {
		return aClass.equals(RuleConditionColumn.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		// XStream writers take attributes before any child node is started, so this comes first.
		// RuleResourceBuilder aliases both column classes to column, so this attribute is what
		// marks a condition column.
		aWriter.addAttribute("type", "condition");
		RuleConditionColumn column = (RuleConditionColumn)aValue;
		addDefault(aWriter, aContext, "name", column.getName());
		// The attribute and this element share the name type but hold different things: the
		// attribute holds the column kind, the element the column's value type.
		addDefault(aWriter, aContext, "type", column.getType());
		addDefault(aWriter, aContext, "value", column.getValue());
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
