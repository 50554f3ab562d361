/*
 * Writes one RuleLine as a cellSet containing one cell node per non-null cell, with the cell's
 * value as text. A null line writes nothing.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.resource.rule.RuleCell;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;

public class RWRuleLineConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return clazz.equals(RuleLine.class);
	}

	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		if (aValue != null)
		{
			RuleLine line = (RuleLine) aValue;

			aWriter.startNode("cellSet");

			for (RuleCell next : line.getCells())
			{
				// Null cells are skipped entirely. A line with cells A, null, B therefore writes
				// two cell nodes, and later cells shift position relative to the columns.
				if (next != null)
				{
					aWriter.startNode("cell");
					// A cell whose value is null still writes an empty cell node, which keeps its
					// position in the row.
					if ((next.getValue() != null))
					{
						aWriter.setValue(next.getValue());
					}
					aWriter.endNode();
				}
			}
			aWriter.endNode();
		}

	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
