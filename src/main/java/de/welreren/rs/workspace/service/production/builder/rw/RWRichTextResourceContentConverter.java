/*
 * Writes RichTextResourceContent as a single value node marked as text/html. When the underlying
 * writer is an EntityWriter, the write happens with that writer's plain mode switched on.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.core.xstream.EntityWriter;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;

public class RWRichTextResourceContentConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return clazz.equals(RichTextResourceContent.class);
	}

	/**
	 * A null value produces no node at all, so empty rich text leaves the parent element with no
	 * value child.
	 */
	private void writeValue(HierarchicalStreamWriter aWriter, String aValue)
	{
		if(aValue != null)
		{
			aWriter.startNode("value");
			this.addAttribute(aWriter, "contentType", "text/html");
			aWriter.setValue(aValue);
			aWriter.endNode();
		}
	}
	
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		RichTextResourceContent content = (RichTextResourceContent) aValue;
		
		// Plain mode is turned on only for the value write and turned off in finally, so an
		// exception cannot leave the shared writer in plain mode for later output.
		if(aWriter.underlyingWriter() instanceof EntityWriter)
		{
			EntityWriter entityWriter = (EntityWriter) aWriter.underlyingWriter();
			try
			{
				entityWriter.setPlain(true);
				this.writeValue(aWriter, content.getValue());
			}
			finally
			{
				entityWriter.setPlain(false);
			}
		}
		else
		{
			this.writeValue(aWriter, content.getValue());
		}
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
