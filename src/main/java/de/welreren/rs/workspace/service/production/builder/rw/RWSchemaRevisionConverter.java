/*
 * Writes an RWSchemaRevision as id, version and status strings followed by its properties.
 * RWSchemaConverter reaches it through the schemaRevision child. unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;

public class RWSchemaRevisionConverter extends AbstractConverter
{

	public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass)
	{
		return RWSchemaRevision.class.equals(aClass);
	}

	public void marshal(Object aObject, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		RWSchemaRevision revision = (RWSchemaRevision) aObject;
		this.addString(aWriter, "id", revision.getID());
		this.addString(aWriter, "version", revision.getVersion());
		this.addString(aWriter, "status", revision.getStatus());
		// getProperties creates an empty set when none was assigned, so this call never receives
		// null.
		this.addProperties(aWriter, revision.getProperties());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
