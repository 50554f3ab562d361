/*
 * Serializes a schema content object into a node tree through an XStream writer, in a fixed order:
 * txform revision, library revisions, extensions, the resource override flag, then test data
 * names. Each extension gets a name, a type tag, a content node whose children depend on the
 * content's class, and then its targets. Every startNode is paired with an endNode in the same
 * method, so the nesting of the output follows the order of these calls exactly. unmarshal returns
 * null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;
import de.welreren.rs.workspace.api.schema.SchemaTestData;

public class RSSchemaContentConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        // Uses equals rather than isAssignableFrom, so only RSSchemaContent itself matches and a
        // subclass instance is not handled by this converter.
        return RSSchemaContent.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        // The cast relies on XStream calling marshal only for a class that canConvert accepted;
        // any other object would raise a ClassCastException here.
        final RSSchemaContent schema = (RSSchemaContent)aObject;
        
        // txform revision and library revisions
        addString(aWriter, "txform-revision", schema.getTxformRevision());
        aWriter.startNode("libraries");
        // An empty revision list still produces an empty libraries node.
        for(final String revision : schema.getLibraryRevisions())
        {
            addString(aWriter, "library", revision);
        }
        aWriter.endNode();

        // special handling for extensions
        aWriter.startNode("extensions");
        for(final RSExtension<?> extension : schema.getExtensions())
        {
            aWriter.startNode("extension");
            addString(aWriter, "name", extension.getName());
            // special handling for content
            aWriter.startNode("type");
            // The checks run in this order and the first match wins; a null content fails every
            // instanceof test and ends up in the unknown branch.
            if(extension.getContent() instanceof LayoutAreaExtensionContent)
            {
                final LayoutAreaExtensionContent extContent = (LayoutAreaExtensionContent)extension.getContent();
                aWriter.setValue("layout-area");
                aWriter.endNode();
                aWriter.startNode("content");
                addString(aWriter, "resource", extContent.getResourceName());
                aWriter.endNode();
            }
            else if (extension.getContent() instanceof PhysicalSupplementExtensionContent)
            {
                // Physical and logical supplements write the same three children and differ only
                // in the type tag.
                final PhysicalSupplementExtensionContent extContent = (PhysicalSupplementExtensionContent)extension.getContent();
                aWriter.setValue("physical-supplement");
                aWriter.endNode();
                aWriter.startNode("content");
                addString(aWriter, "condition", extContent.getCondition());
                addStrings(aWriter, "resources", "resource", extContent.getResources());
                addBoolean(aWriter, "optional", extContent.isOptional());
                aWriter.endNode();
            }
            else if (extension.getContent() instanceof LogicalSupplementExtensionContent)
            {
                final LogicalSupplementExtensionContent extContent = (LogicalSupplementExtensionContent)extension.getContent();
                aWriter.setValue("logical-supplement");
                aWriter.endNode();
                aWriter.startNode("content");
                addString(aWriter, "condition", extContent.getCondition());
                addStrings(aWriter, "resources", "resource", extContent.getResources());
                addBoolean(aWriter, "optional", extContent.isOptional());
                aWriter.endNode();
            }
            else if (extension.getContent() instanceof WhitespaceExtensionContent)
            {
                final WhitespaceExtensionContent extContent = (WhitespaceExtensionContent)extension.getContent();
                aWriter.setValue("whitespace");
                aWriter.endNode();
                aWriter.startNode("content");
                addString(aWriter, "condition", extContent.getCondition());
                addStrings(aWriter, "resources", "resource", extContent.getResources());
                // Whitespace content carries no optional flag; instead it adds both enum locations
                // and the part names, passed as partnames with partname items.
                addEnum(aWriter, "page-location", extContent.getPageLocation());
                addEnum(aWriter, "location", extContent.getLocation());
                addStrings(aWriter, "partnames", "partname", extContent.getPartNames());
                aWriter.endNode();
            }
            else
            {
                // Unknown or null content still gets a type tag and an empty content node, so
                // every extension keeps the same name, type, content, targets layout.
                aWriter.setValue("unknown");
                aWriter.endNode();
                aWriter.startNode("content");
                aWriter.endNode();
            }
            // targets list
            addStrings(aWriter, "targets", "target", extension.getTargets());
            // Closes the extension node, so the targets sit inside it, after content.
            aWriter.endNode();
        }
        aWriter.endNode();

        // simple config stuff, nothing special
        addBoolean(aWriter, "resourceOverrideAllowed", schema.isResourceOverrideAllowed());

        // easy, test data names only
        aWriter.startNode("test-data-list");
        // getTestData can throw RSException, which marshal cannot declare, so it is rethrown
        // wrapped in a RuntimeException.
        try
        {
            for(final SchemaTestData testData : schema.getTestData())
            {
                aWriter.startNode("test-data");
                // Only the test data name is written, as the node's text, not the test data
                // itself.
                aWriter.setValue(testData.getName());
                aWriter.endNode();
            }
        }
        catch(final RSException rse)
        {
            throw new RuntimeException(rse);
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
