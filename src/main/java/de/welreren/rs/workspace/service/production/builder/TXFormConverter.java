/*
 * Serializes txform metadata in the same field order as SchemaConverter: id, created and updated
 * dates, generation, edition, workspace, name, description and properties; the txform's content is
 * not written here. unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSTXForm;

public class TXFormConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        // Matches only RSTXForm itself, not subclasses.
        return RSTXForm.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        final RSTXForm txform = (RSTXForm)aObject;
        addString(aWriter, "id", txform.getID());
        // Created and updated share the format from getSimpleDateFormat.
        addDate(aWriter, "created", getSimpleDateFormat(), txform.getCreated());
        addDate(aWriter, "updated", getSimpleDateFormat(), txform.getUpdated());
        addNumber(aWriter, "generation", txform.getGeneration());
        addNumber(aWriter, "edition", txform.getEdition());
        addString(aWriter, "workspace", txform.getWorkspace());
        addString(aWriter, "name", txform.getName());
        addString(aWriter, "description", txform.getDescription());
        // Properties close the output; no wrapper node is opened for them in this method.
        addProperties(aWriter, txform.getProperties());
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader aWriter, final UnmarshallingContext aContext)
    {
        // Always returns null; this converter only writes.
        return null;
    }
}
