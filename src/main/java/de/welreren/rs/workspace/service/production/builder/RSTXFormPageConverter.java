/*
 * Serializes a page: name, description, a dimension node with width and height, then one node per
 * extension point. Every extension point is tagged as layout-area, matching the
 * LayoutAreaExtensionPointContent type of the list, and its content gives location and size.
 * unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;

public class RSTXFormPageConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        return RSTXFormPage.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        final RSTXFormPage page = (RSTXFormPage)aObject;
        addString(aWriter, "name", page.getName());
        addString(aWriter, "description", page.getDescription());
        aWriter.startNode("dimension");
        addString(aWriter, "width", page.getWidth());
        addString(aWriter, "height", page.getHeight());
        aWriter.endNode();

        // extension points, always written as layout areas
        aWriter.startNode("extension-points");
        for(final RSExtensionPoint<LayoutAreaExtensionPointContent> extensionPoint : page.getExtensionPoints())
        {
            aWriter.startNode("extension-point");
            addString(aWriter, "name", extensionPoint.getName());
            // The type is a fixed string, not read from the extension point.
            addString(aWriter, "type", "layout-area");
            addString(aWriter, "description", extensionPoint.getDescription());
            aWriter.startNode("content");
            // A null content leaves an empty content node, so the content node is present for
            // every extension point even without coordinates.
            if(extensionPoint.getContent() != null)
            {
                // x and y sit under location and width and height under dimension, mirroring the
                // page's own dimension node.
                aWriter.startNode("location");
                addString(aWriter, "x", extensionPoint.getContent().getX());
                addString(aWriter, "y", extensionPoint.getContent().getY());
                aWriter.endNode();
                aWriter.startNode("dimension");
                addString(aWriter, "width", extensionPoint.getContent().getWidth());
                addString(aWriter, "height", extensionPoint.getContent().getHeight());
                aWriter.endNode();
            }
            // The first endNode closes content and the second closes extension-point; swapping or
            // dropping one shifts the nesting of every following entry.
            aWriter.endNode();
            aWriter.endNode();
        }
        aWriter.endNode();
    }

    @Override
    public Object unmarshal(final HierarchicalStreamReader aWriter, final UnmarshallingContext aContext)
    {
        // Always returns null; this converter only writes.
        return null;
    }
}
