/*
 * Writes an RWSchema as its id string, then its properties, then its revision, which is passed to
 * the marshalling context under schemaRevision. unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

public class RWSchemaConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass)
	{
		return RWSchema.class.equals(aClass);
	}

	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		RWSchema schema = (RWSchema) aObject;
		this.addString(aWriter, "id", schema.getID());
		// getProperties never returns null, so a schema without properties still goes through
		// addProperties with an empty map.
		this.addProperties(aWriter, schema.getProperties());
		this.addDefault(aWriter, aContext, "schemaRevision", schema.getSchemaRevision());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
