/*
 * Converts a schema revision to XML. Marshal writes an exportversion attribute from VersionUtil, a
 * description node and a content node whose RSSchemaContent is handed back to XStream for the
 * content converter. Unmarshal reads description and then content, and always builds an RSRevision
 * typed for schema content; it does not read the exportversion attribute.
 */
package de.welreren.rs.workspace.service.io.schema;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.util.VersionUtil;
import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

public class SchemaRevisionConverter extends AbstractIOConverter
{
	public boolean canConvert(
		Class aClass)
	{
		return RSRevision.class.equals(aClass);
	}

	@Override
	public void marshal(
		Object aObject,
		HierarchicalStreamWriter aWriter,
		MarshallingContext aContext)
	{
		RSRevision<?> revision = (RSRevision<?>) aObject;
		// XStream writers need attributes before any child node, so this call must stay first.
		addAttribute(aWriter, "exportversion", VersionUtil.getVersion());
		addString(aWriter, "description", revision.getDescription());
		addDefault(aWriter, aContext, "content", revision.getContent());
	}

	@Override
	public Object unmarshal(
		HierarchicalStreamReader aReader,
		UnmarshallingContext aContext)
	{
		RSRevision<RSSchemaContent> schemaRevision = new RSRevision<RSSchemaContent>();
		schemaRevision.setDescription(getString(aReader));
		schemaRevision.setContent(getDefault(aReader, aContext, schemaRevision, RSSchemaContent.class));
		return schemaRevision;
	}
}
