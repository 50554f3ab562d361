/*
 * Marshals an RSResource into XML for XStream in this order: name, description, parent, a type
 * element, a type-specific content element and finally the properties. The type value is chosen by
 * testing the content against each known content class in turn. The first match decides both the
 * type string and how the content is written. Only the exact class RSResource is accepted, and
 * unmarshal returns null, so the conversion runs one way.
 */
package de.welreren.rs.workspace.service.production.builder.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;

/**
 * Converter for RSResource objects.
 * 
 */
public class RSResourceConverter extends AbstractConverter {

	/**
	 * Type value written when the content is null or matches none of the known content classes; no
	 * content element follows it in that case.
	 */
	private static final String UNKNOWN_TYPE = "unknown";

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.welreren.rs.core.xstream.AbstractConverter#canConvert(java.lang.Class)
	 */
	public boolean canConvert(Class aClass) {
		// Uses equals, not isAssignableFrom, so subclasses of RSResource are not handled by this
		// converter.
		return aClass.equals(RSResource.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter,
	 * com.thoughtworks.xstream.converters.MarshallingContext)
	 */
	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
		RSResource<?> resource = (RSResource)aValue;

		addString(aWriter, "name", resource.getName());
		addString(aWriter, "description", resource.getDescription());
		addString(aWriter, "parent", resource.getParent());
		// The type node is opened here. Each branch below sets its value and closes it before
		// writing any content, so every branch must call endNode exactly once for it.
		aWriter.startNode("type");
		if (resource.getContent() != null) {
			if (resource.getContent() instanceof VariableResourceContent) {
				aWriter.setValue("variable");
				aWriter.endNode();
				// For example, a variable resource yields a type element with the value variable,
				// followed by a content element holding the whole content object.
				addDefault(aWriter, aContext, "content", resource.getContent());
			} else if (resource.getContent() instanceof RichTextResourceContent) {
				aWriter.setValue("rich-text");
				aWriter.endNode();
				addDefault(aWriter, aContext, "content", resource.getContent());
			} else if (resource.getContent() instanceof RuleResourceContent) {
				aWriter.setValue("rule");
				aWriter.endNode();
				aWriter.startNode("content");
				// Columns and lines go into separate wrapper elements, with one column or line
				// element per item.
				addDefaultCollection(aWriter, aContext, "columns", "column", ((RuleResourceContent)resource.getContent()).getColumns());
				addDefaultCollection(aWriter, aContext, "lines", "line", ((RuleResourceContent)resource.getContent()).getLines());
				aWriter.endNode();
			} else if (resource.getContent() instanceof BinaryResourceContent) {
				aWriter.setValue("binary");
				aWriter.endNode();
				aWriter.startNode("content");
				// Only the resource name is written as the data reference. BinaryResourceBuilder
				// copies the binary file into the data folder under that same name, so the two
				// must stay in step.
				addString(aWriter, "data", resource.getName());
				aWriter.endNode();
			} else if (resource.getContent() instanceof PhysicalSupplementResourceContent) {
				aWriter.setValue("physical-supplement");
				aWriter.endNode();
				PhysicalSupplementResourceContent content = (PhysicalSupplementResourceContent)resource.getContent();
				aWriter.startNode("content");
				addDefault(aWriter, aContext, "material", content.getMaterial());
				aWriter.endNode();
			} else if (resource.getContent() instanceof LogicalSupplementResourceContent) {
				aWriter.setValue("logical-supplement");
				aWriter.endNode();
				LogicalSupplementResourceContent content = (LogicalSupplementResourceContent)resource.getContent();
				aWriter.startNode("content");
				addDefault(aWriter, aContext, "material", content.getMaterial());
				addEnum(aWriter, "printMode", content.getPrintMode());
				addBoolean(aWriter, "startsOnFrontPage", content.isStartsOnFrontPage());
				// Nesting is content, then pages, page, layoutareas and layoutarea. The endNode
				// calls below close them innermost first, and their count must match the startNode
				// calls.
				aWriter.startNode("pages");
				for (LogicalSupplementPage next : content.getPages()) {
					aWriter.startNode("page");
					// A null orientation is passed on as null rather than having toString called
					// on it.
					addString(aWriter, "orientation", next.getOrientation() != null ? next.getOrientation().toString() : null);
					addString(aWriter, "finishing", next.getFinishing());
					aWriter.startNode("layoutareas");
					for (RSLayoutArea area : next.getLayoutAreas()) {
						aWriter.startNode("layoutarea");
						addString(aWriter, "name", area.getName());
						addString(aWriter, "resource", area.getResource());
						addDefault(aWriter, aContext, "dimension", area.getDimension());
						addDefault(aWriter, aContext, "location", area.getLocation());
						addNumber(aWriter, "zIndex", area.getZIndex());
						addBoolean(aWriter, "visible", area.isVisible());
						addBoolean(aWriter, "locked", area.isLocked());
						aWriter.endNode();
					}
					// The first call closes layoutareas; the second closes the page.
					aWriter.endNode();
					aWriter.endNode();
				}
				// Closes pages, then content.
				aWriter.endNode();
				aWriter.endNode();
			} else if (resource.getContent() instanceof WhitespaceResourceContent) {
				aWriter.setValue("whitespace");
				aWriter.endNode();
				WhitespaceResourceContent content = (WhitespaceResourceContent)resource.getContent();
				aWriter.startNode("content");
				addString(aWriter, "resource", content.getResource());
				addDefault(aWriter, aContext, "dimension", content.getDimension());
				aWriter.endNode();
			} else {
				aWriter.setValue(UNKNOWN_TYPE);
				aWriter.endNode();
			}
		} else {
			// Null content is written as the unknown type, with no content element.
			aWriter.setValue(UNKNOWN_TYPE);
			aWriter.endNode();
		}
		// Properties come after type and content in every branch, the unknown type included.
		addProperties(aWriter, resource.getProperties());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
	 * com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
		// NO UNMARSHAL
		return null;
	}

}
