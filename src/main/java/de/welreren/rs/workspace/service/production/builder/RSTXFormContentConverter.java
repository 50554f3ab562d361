/*
 * Serializes txform content: status, data locator, signature and API version, then pages,
 * extension points and shipment config handed on with the marshalling context, followed by five
 * lists built by hand. Test data and data stream variables are reduced to their names; fonts,
 * environments and materials each get a node per entry with their own child layout. Wrapper nodes
 * are opened and closed around every list, so an empty list yields an empty wrapper. unmarshal
 * returns null.
 */
package de.welreren.rs.workspace.service.production.builder;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSFont;
import de.welreren.rs.workspace.api.RSProductionBundleEnvironmentDescriptor;
import de.welreren.rs.workspace.api.RSTXFormMaterial;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.api.txform.TXFormDSVariable;
import de.welreren.rs.workspace.api.txform.TXFormTestData;

public class RSTXFormContentConverter extends AbstractConverter
{
    @Override
    public boolean canConvert(final Class aClass)
    {
        // Matches only the exact class RSTXFormContent, not subclasses.
        return RSTXFormContent.class.equals(aClass);
    }

    @Override
    public void marshal(final Object aObject, final HierarchicalStreamWriter aWriter, final MarshallingContext aContext)
    {
        final RSTXFormContent txformContent = (RSTXFormContent)aObject;
        addEnum(aWriter, "status", txformContent.getStatus());
        addString(aWriter, "data-locator", txformContent.getDataLocator());
        addString(aWriter, "signature", txformContent.getSignature());
        addString(aWriter, "api-version", txformContent.getApiVersion());

        // These calls take the marshalling context, so the children of each page and extension
        // point are not laid out in this method.
        addDefaultCollection(aWriter, aContext, "pages", "page", txformContent.getTxformPages());
        addDefaultCollection(aWriter, aContext, "extension-points", "extension-point", txformContent.getExtensionPoints());

        // The shipment config also goes through the context rather than being written field by
        // field.
        addDefault(aWriter, aContext, "shipment", txformContent.getShipmentConfig());

        // easy, test data names only
        aWriter.startNode("test-data-list");
        for(final TXFormTestData testData : txformContent.getTestData())
        {
            aWriter.startNode("test-data");
            aWriter.setValue(testData.getName());
            aWriter.endNode();
        }
        aWriter.endNode();

        // easy, variables names only
        aWriter.startNode("data-stream-variables");
        for(final TXFormDSVariable variable : txformContent.getVariables())
        {
            aWriter.startNode("variable");
            aWriter.setValue(variable.getName());
            aWriter.endNode();
        }
        aWriter.endNode();

        // special handling for fonts
        aWriter.startNode("fonts");
        for(final RSFont font : txformContent.getFonts())
        {
            aWriter.startNode("font");
            // The style flags go in as attributes before setValue, since the writer places
            // attributes into the opening tag; each flag reads "true" or "false" from
            // String.valueOf.
            addAttribute(aWriter, "regular", String.valueOf(font.hasRegular()));
            addAttribute(aWriter, "bold", String.valueOf(font.hasBold()));
            addAttribute(aWriter, "italic", String.valueOf(font.hasItalic()));
            addAttribute(aWriter, "bold-italic", String.valueOf(font.hasBoldItalic()));
            // The font name becomes the element's text, next to the four attributes.
            aWriter.setValue(font.getName());
            aWriter.endNode();
        }
        aWriter.endNode();

        // special handling for environments
        aWriter.startNode("environments");
        for(final RSProductionBundleEnvironmentDescriptor envDescriptor : txformContent.getEnvironmentDescriptors())
        {
            aWriter.startNode("environment");
            addString(aWriter, "name", envDescriptor.getName());
            addString(aWriter, "version", envDescriptor.getVersion());
            addString(aWriter, "platform", envDescriptor.getPlatform());
            addStrings(aWriter, "results", "result", envDescriptor.getResults());
            addStrings(aWriter, "logs", "log", envDescriptor.getLogs());
            // The return code is turned into text with String.valueOf, so a code of 8 is written
            // as "8".
            addString(aWriter, "return-code", String.valueOf(envDescriptor.getReturnCode()));
            addString(aWriter, "params", envDescriptor.getParams());
            aWriter.endNode();
        }
        aWriter.endNode();

        // special handling for materials
        aWriter.startNode("tx-materials");
        for(final RSTXFormMaterial material : txformContent.getMaterials())
        {
            aWriter.startNode("material");
            addString(aWriter, "name", material.getName());
            addString(aWriter, "description", material.getDescription());
            // Material properties are written directly inside the material node, between
            // description and dimension.
            addProperties(aWriter, material.getProperties());
            // Dimension and weight go through the context, like the shipment config.
            addDefault(aWriter, aContext, "dimension", material.getDimension());
            addDefault(aWriter, aContext, "weight", material.getWeight());
            addString(aWriter, "preview", material.getPreviewLocator());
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
