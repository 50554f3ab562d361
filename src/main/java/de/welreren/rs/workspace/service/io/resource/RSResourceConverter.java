/*
 * Serializes an RSResource as XML and rebuilds it: marshal writes name, description, a type tag
 * derived from the content's class, an optional content element, then properties; unmarshal reads
 * the same children in that order and uses the type tag to choose which content class to build.
 * Each content kind has a matching branch in both methods, so adding a kind or reordering fields
 * means changing both sides together. Nested objects such as dimensions, locations, rule lines and
 * rule columns are handed to the marshalling context and thus to whatever converters XStream has
 * registered for them.
 */
package de.welreren.rs.workspace.service.io.resource;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.util.VersionUtil;
import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.RSDimension;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSLocation;
import de.welreren.rs.workspace.api.RSPageOrientation;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PrintMode;
import de.welreren.rs.workspace.api.resource.RSResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;
import de.welreren.rs.workspace.api.resource.rule.RuleColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleConditionColumn;
import de.welreren.rs.workspace.api.resource.rule.RuleLine;
import de.welreren.rs.workspace.api.resource.rule.RuleResultColumn;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;

import java.util.ArrayList;
import java.util.List;

public class RSResourceConverter extends AbstractIOConverter {
    /**
     * Written as the type when content is null or of a class not listed in marshal; unmarshal has
     * no branch for it, so such a file fails to load with the unknown resource type error.
     */
    private static final String UNKNOWN_TYPE = "unknown";

    @SuppressWarnings({"rawtypes"})
    public boolean canConvert(Class clazz) {
	return clazz.equals(RSResource.class);
    }

    public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext) {
	RSResource<?> resource = (RSResource<?>) aValue;

	// The export version goes on the resource element as an attribute; unmarshal never reads it
	// back.
	AbstractIOConverter.addAttribute(aWriter, "exportversion", VersionUtil.getVersion());
	AbstractIOConverter.addString(aWriter, "name", resource.getName());
	AbstractIOConverter.addString(aWriter, "description", resource.getDescription());
	// The type element is opened once here, and every branch below must set its value and close it
	// before writing any content sibling, otherwise content would end up nested inside type.
	aWriter.startNode("type");
	if (resource.getContent() != null) {
	    if (resource.getContent() instanceof VariableResourceContent) {
		aWriter.setValue("variable");
		aWriter.endNode(); // type
		// Variable and rich-text content are written whole by the context's converter; unmarshal
		// reads them back with getDefault for the same class.
		AbstractIOConverter.addDefault(aWriter, aContext, "content", resource.getContent());
	    } else if (resource.getContent() instanceof RichTextResourceContent) {
		aWriter.setValue("rich-text");
		aWriter.endNode(); // type
		AbstractIOConverter.addDefault(aWriter, aContext, "content", resource.getContent());
	    } else if (resource.getContent() instanceof RuleResourceContent) {
		aWriter.setValue("rule");
		aWriter.endNode(); // type
		// Rule content is wrapped by hand so that columns and lines sit side by side as two
		// collections under one content element.
		aWriter.startNode("content");
		AbstractIOConverter.addDefaultCollection(aWriter, aContext, "columns", "column", ((RuleResourceContent) resource.getContent()).getColumns());
		AbstractIOConverter.addDefaultCollection(aWriter, aContext, "lines", "line", ((RuleResourceContent) resource.getContent()).getLines());
		aWriter.endNode(); // content
	    } else if (resource.getContent() instanceof BinaryResourceContent) {
		// marshal only the resource itself, the file content is to be handled from outside this converter
		aWriter.setValue("binary");
		// No content element is written for this kind; unmarshal gives it a fresh empty content
		// object instead.
		aWriter.endNode(); // type
	    } else if (resource.getContent() instanceof PhysicalSupplementResourceContent) {
		// marshal only the resource itself, the file is to be handled from outside this converter
		aWriter.setValue("physical-supplement");
		aWriter.endNode(); // type
	    } else if (resource.getContent() instanceof LogicalSupplementResourceContent) {
		aWriter.setValue("logical-supplement");
		aWriter.endNode(); // type

		LogicalSupplementResourceContent content = (LogicalSupplementResourceContent) resource.getContent();
		aWriter.startNode("content");
		// Print mode and the front-page flag come first, then pages; unmarshal reads them in
		// exactly this order.
		AbstractIOConverter.addEnum(aWriter, "printMode", content.getPrintMode());
		AbstractIOConverter.addBoolean(aWriter, "startsOnFrontPage", content.isStartsOnFrontPage());
		aWriter.startNode("pages");
		for (LogicalSupplementPage page : content.getPages()) {
		    aWriter.startNode("page");
		    AbstractIOConverter.addEnum(aWriter, "orientation", page.getOrientation());
		    AbstractIOConverter.addString(aWriter, "finishing", page.getFinishing());
		    AbstractIOConverter.addString(aWriter, "name", page.getName());
		    AbstractIOConverter.addString(aWriter, "backGroundResource", page.getBackGroundResource());

		    aWriter.startNode("layoutareas");
		    for (RSLayoutArea area : page.getLayoutAreas()) {
			aWriter.startNode("layoutarea");
			AbstractIOConverter.addString(aWriter, "name", area.getName());
			AbstractIOConverter.addString(aWriter, "resource", area.getResource());
			AbstractIOConverter.addDefault(aWriter, aContext, "dimension", area.getDimension());
			AbstractIOConverter.addDefault(aWriter, aContext, "location", area.getLocation());
			AbstractIOConverter.addInt(aWriter, "zIndex", area.getZIndex());
			AbstractIOConverter.addBoolean(aWriter, "visible", area.isVisible());
			AbstractIOConverter.addBoolean(aWriter, "locked", area.isLocked());
			aWriter.endNode(); // layoutarea
		    }
		    aWriter.endNode(); // layoutareas

		    aWriter.endNode(); // page
		}
		aWriter.endNode(); // pages
		aWriter.endNode(); // content
	    } else if (resource.getContent() instanceof WhitespaceResourceContent) {
		aWriter.setValue("whitespace");
		aWriter.endNode(); // type
		WhitespaceResourceContent content = (WhitespaceResourceContent) resource.getContent();
		aWriter.startNode("content");
		AbstractIOConverter.addString(aWriter, "resource", content.getResource());
		AbstractIOConverter.addDefault(aWriter, aContext, "dimension", content.getDimension());
		aWriter.endNode(); // content
	    } else {
		aWriter.setValue(RSResourceConverter.UNKNOWN_TYPE);
		aWriter.endNode(); // type
	    }
	} else {
	    aWriter.setValue(RSResourceConverter.UNKNOWN_TYPE);
	    aWriter.endNode(); // type
	}
	// Properties are written after the content for every type, including unknown ones, and are the
	// last child unmarshal reads.
	AbstractIOConverter.addProperties(aWriter, resource.getProperties());
    }

    @SuppressWarnings("unused")
    public Object unmarshal(HierarchicalStreamReader aReader, UnmarshallingContext aContext) {
	// Children are consumed in marshal's order: name and description first, then the type element,
	// whose text is read and left before any content is touched.
	String name = AbstractIOConverter.getString(aReader);
	String description = AbstractIOConverter.getString(aReader);
	aReader.moveDown();
	String type = aReader.getValue();
	aReader.moveUp();

	// Each branch assigns this before reading its content, so nested conversions receive the
	// resource under construction as their parent.
	RSResource<? extends RSResourceContent> resource = null;
	if ("variable".equals(type)) {
	    RSResource<VariableResourceContent> variableResource = new RSResource<VariableResourceContent>();
	    resource = variableResource;
	    variableResource.setContent(AbstractIOConverter.getDefault(aReader, aContext, resource, VariableResourceContent.class));
	} else if ("rich-text".equals(type)) {
	    RSResource<RichTextResourceContent> richTextResource = new RSResource<RichTextResourceContent>();
	    resource = richTextResource;
	    richTextResource.setContent(AbstractIOConverter.getDefault(aReader, aContext, resource, RichTextResourceContent.class));
	} else if ("rule".equals(type)) {
	    RSResource<RuleResourceContent> ruleResource = new RSResource<RuleResourceContent>();
	    resource = ruleResource;
	    ruleResource.setContent(new RuleResourceContent());
	    // Enters content, then its first child, which is expected to be columns.
	    aReader.moveDown(); // content
	    List<RuleColumn> columns = null;
	    aReader.moveDown(); // columns
	    // If that first child is not named columns, the list stays null and null is stored as the
	    // columns.
	    if (aReader.getNodeName().equals("columns")) {
		columns = new ArrayList<RuleColumn>();
		while (aReader.hasMoreChildren()) {
		    aReader.moveDown(); // column
		    RuleColumn column;
		    // The type attribute on each column chooses the concrete column class; a missing value
		    // or any other value such as rule stops the whole import with a RuntimeException.
		    String columnType = aReader.getAttribute("type");
		    if ("condition".equals(columnType)) {
			column = (RuleConditionColumn) aContext.convertAnother(resource, RuleConditionColumn.class);
		    } else if ("result".equals(columnType)) {
			column = (RuleResultColumn) aContext.convertAnother(resource, RuleResultColumn.class);
		    } else {
			throw new RuntimeException("unknown rule column type[" + columnType + "]");
		    }
		    aReader.moveUp();
		    columns.add(column);
		}
	    }
	    // Leaves the first child of content either way, so the lines collection is read from the
	    // next sibling.
	    aReader.moveUp(); // columns
	    ruleResource.getContent().setColumns(columns);
	    // Lines are read as a default collection of RuleLine, mirroring the lines/line collection
	    // marshal writes.
	    ruleResource.getContent().setLines(AbstractIOConverter.getDefaultCollection(aReader, aContext, resource, RuleLine.class));
	    aReader.moveUp(); // content
	} else if ("binary".equals(type)) {
	    RSResource<BinaryResourceContent> binaryResource = new RSResource<BinaryResourceContent>();
	    resource = binaryResource;
	    // binary resource must have content, the data will be filled later
	    binaryResource.setContent(new BinaryResourceContent());
	} else if ("physical-supplement".equals(type)) {
	    RSResource<PhysicalSupplementResourceContent> physicalSupplementResource = new RSResource<PhysicalSupplementResourceContent>();
	    resource = physicalSupplementResource;
	    // Like binary, physical supplements carry no content element, so an empty content object
	    // is all that is created.
	    physicalSupplementResource.setContent(new PhysicalSupplementResourceContent());
	} else if ("logical-supplement".equals(type)) {
	    RSResource<LogicalSupplementResourceContent> logicalSupplementResource = new RSResource<LogicalSupplementResourceContent>();
	    resource = logicalSupplementResource;
	    logicalSupplementResource.setContent(new LogicalSupplementResourceContent());
	    aReader.moveDown(); // content
	    logicalSupplementResource.getContent().setPrintMode(AbstractIOConverter.getEnum(aReader, PrintMode.class));
	    logicalSupplementResource.getContent().setStartsOnFrontPage(AbstractIOConverter.getBoolean(aReader));
	    aReader.moveDown(); // pages
	    List<LogicalSupplementPage> pages = new ArrayList<LogicalSupplementPage>();
	    // Each page child yields one LogicalSupplementPage; an empty pages element leaves an empty
	    // list.
	    while (aReader.hasMoreChildren()) {
		LogicalSupplementPage page = new LogicalSupplementPage();
		aReader.moveDown(); // page
		page.setOrientation(AbstractIOConverter.getEnum(aReader, RSPageOrientation.class));
		page.setFinishing(AbstractIOConverter.getString(aReader));
		page.setName(AbstractIOConverter.getString(aReader));
		// The text passed alongside the background resource embeds the resource name read at the
		// start, identifying which resource the reference belongs to.
		page.setBackGroundResource(AbstractIOConverter.getString(aReader, true, "background resource in resource["
			+ name + "]"));

		aReader.moveDown(); // layoutareas
		List<RSLayoutArea> layoutAreas = new ArrayList<RSLayoutArea>();
		while (aReader.hasMoreChildren()) {
		    RSLayoutArea layoutArea = new RSLayoutArea();
		    // Layout area fields are read in the order marshal writes them: name, resource,
		    // dimension, location, zIndex, visible, locked.
		    aReader.moveDown(); // layoutarea
		    layoutArea.setName(AbstractIOConverter.getString(aReader));
		    layoutArea.setResource(AbstractIOConverter.getString(aReader, true, "a resource in resource[" + name + "]"));
		    layoutArea.setDimension(AbstractIOConverter.getDefault(aReader, aContext, resource, RSDimension.class));
		    layoutArea.setLocation(AbstractIOConverter.getDefault(aReader, aContext, resource, RSLocation.class));
		    layoutArea.setZIndex(AbstractIOConverter.getInt(aReader));
		    layoutArea.setVisible(AbstractIOConverter.getBoolean(aReader));
		    layoutArea.setLocked(AbstractIOConverter.getBoolean(aReader));
		    aReader.moveUp();
		    layoutAreas.add(layoutArea);
		}
		aReader.moveUp(); // layoutareas
		page.setLayoutAreas(layoutAreas);

		aReader.moveUp();
		pages.add(page);
	    }
	    // This moveUp leaves pages and the one after the loop's end leaves content, returning to
	    // the resource level where properties follow.
	    aReader.moveUp();
	    logicalSupplementResource.getContent().setPages(pages);
	    aReader.moveUp();
	} else if ("whitespace".equals(type)) {
	    RSResource<WhitespaceResourceContent> whitespaceResource = new RSResource<WhitespaceResourceContent>();
	    resource = whitespaceResource;
	    whitespaceResource.setContent(new WhitespaceResourceContent());
	    aReader.moveDown(); // content
	    whitespaceResource.getContent().setResource(AbstractIOConverter.getString(aReader, true, "a resource in resource[" + name + "]"));
	    whitespaceResource.getContent().setDimension(AbstractIOConverter.getDefault(aReader, aContext, resource, RSDimension.class));
	    aReader.moveUp();
	}
	// Reached for any tag without a branch, including the unknown value marshal writes for null or
	// unlisted content.
	if (resource == null) {
	    throw new RuntimeException("unknown resource type[" + type + "]");
	}

	resource.setName(name);
	resource.setDescription(description);
	// Properties are the last child, read only after any content element has been fully consumed.
	resource.setProperties(AbstractIOConverter.getProperties(aReader));

	return resource;
    }
}
