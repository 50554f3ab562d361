/*
 * Serializes schema metadata: id, created and updated dates, generation, edition, workspace, name,
 * description and properties; the schema's content is not written here. unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSSchema;

public class SchemaConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        // Matches only RSSchema itself, not subclasses.
        return RSSchema.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        final RSSchema schema = (RSSchema)aObject;
        addString(aWriter, "id", schema.getID());
        // Both dates share the format from getSimpleDateFormat.
        addDate(aWriter, "created", getSimpleDateFormat(), schema.getCreated());
        addDate(aWriter, "updated", getSimpleDateFormat(), schema.getUpdated());
        // Generation and edition go through addNumber, unlike RevisionConverter, which writes the
        // String.valueOf text by hand.
        addNumber(aWriter, "generation", schema.getGeneration());
        addNumber(aWriter, "edition", schema.getEdition());
        addString(aWriter, "workspace", schema.getWorkspace());
        addString(aWriter, "name", schema.getName());
        addString(aWriter, "description", schema.getDescription());
        addProperties(aWriter, schema.getProperties());
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader aWriter, final UnmarshallingContext aContext)
    {
        // Always returns null; this converter only writes.
        return null;
    }
}
