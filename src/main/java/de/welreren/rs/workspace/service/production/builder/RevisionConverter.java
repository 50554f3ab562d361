/*
 * Serializes a revision: identity, dates, generation and edition, descriptor, version,
 * description, status, sorted properties, and finally its content. Scalar fields are written as
 * direct startNode, setValue, endNode triples. The content is handed to the marshalling context,
 * which picks a converter for the content's own class and writes it inside the content node.
 * unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSRevision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RevisionConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        return RSRevision.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        final RSRevision<?> revision = (RSRevision<?>)aObject;
        aWriter.startNode("id");
        aWriter.setValue(revision.getID());
        aWriter.endNode();
        // Both dates use the same format returned by getSimpleDateFormat.
        addDate(aWriter, "created", getSimpleDateFormat(), revision.getCreated());
        addDate(aWriter, "updated", getSimpleDateFormat(), revision.getUpdated());
        aWriter.startNode("generation");
        // Numbers are written as their decimal text, so generation 3 becomes "3".
        aWriter.setValue(String.valueOf(revision.getGeneration()));
        aWriter.endNode();
        aWriter.startNode("edition");
        aWriter.setValue(String.valueOf(revision.getEdition()));
        aWriter.endNode();
        aWriter.startNode("descriptor");
        aWriter.setValue(revision.getDescriptor());
        aWriter.endNode();
        aWriter.startNode("version");
        aWriter.setValue(revision.getVersion());
        aWriter.endNode();
        aWriter.startNode("description");
        aWriter.setValue(revision.getDescription());
        aWriter.endNode();
        aWriter.startNode("status");
        // A missing status is written as the text "null" instead of as an empty node.
        aWriter.setValue(revision.getStatus() == null ? "null" : revision.getStatus().toString());
        aWriter.endNode();
        aWriter.startNode("properties");
        // Keys are copied and sorted so the property order is the same on every run, regardless of
        // the map's iteration order; keys "b" and "a" come out as a, then b.
        final List<String> keys = new ArrayList<>(revision.getProperties().keySet());
        Collections.sort(keys);
        for(final String key : keys)
        {
            final Object obj = revision.getProperties().get(key);
            final String value = obj != null ? obj.toString() : null;
            aWriter.startNode("property");
            aWriter.startNode("key");
            aWriter.setValue(key);
            aWriter.endNode();
            aWriter.startNode("value");
            // A null value leaves the value node empty, while the key node is always filled.
            if(value != null)
            {
                aWriter.setValue(value);
            }
            aWriter.endNode();
            aWriter.endNode();
        }
        aWriter.endNode();

        aWriter.startNode("content");
        // convertAnother runs between startNode and endNode, so the content's nodes land inside
        // content.
        aContext.convertAnother(revision.getContent());
        aWriter.endNode();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader aWriter, final UnmarshallingContext aContext)
    {
        // Always returns null; this converter only writes.
        return null;
    }
}
