/*
 * Converts an RSSchemaContent to and from XML for XStream. Marshal writes an extensions node with
 * one extension node per extension, each holding name, type, content and targets children, and
 * then a resourceOverrideAllowed node. Unmarshal walks the same children in the same order and
 * rebuilds the extension list. The type text decides which content class is written or read, and
 * the content children differ per type. The reader is moved node by node, so the read sequence in
 * unmarshal must stay in step with the write sequence in marshal.
 */
package de.welreren.rs.workspace.service.io.schema;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.xstream.AbstractIOConverter;
import de.welreren.rs.workspace.api.RSExtension;
import de.welreren.rs.workspace.api.RSWhiteSpaceLocation;
import de.welreren.rs.workspace.api.RSWhiteSpacePageLocation;
import de.welreren.rs.workspace.api.extension.LayoutAreaExtensionContent;
import de.welreren.rs.workspace.api.extension.LogicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.PhysicalSupplementExtensionContent;
import de.welreren.rs.workspace.api.extension.RSExtensionContent;
import de.welreren.rs.workspace.api.extension.WhitespaceExtensionContent;
import de.welreren.rs.workspace.api.schema.RSSchemaContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RSSchemaContentConverter extends AbstractIOConverter
{
	private Log log = LogFactory.getLog(getClass());

	@Override
	public boolean canConvert(
		Class aClass)
	{
		// Matches only the exact class, so a subclass of RSSchemaContent is not handled by this
		// converter.
		return RSSchemaContent.class.equals(aClass);
	}

	@Override
	public void marshal(
		Object aObject,
		HierarchicalStreamWriter aWriter,
		MarshallingContext aContext)
	{
		RSSchemaContent content = (RSSchemaContent) aObject;
		aWriter.startNode("extensions");
		for (RSExtension<?> next : content.getExtensions())
		{
			aWriter.startNode("extension");
			addString(aWriter, "name", next.getName());
			// The type node stays open while the instanceof chain picks a branch; each branch
			// writes the type text, closes the type node and then writes its own content node.
			aWriter.startNode("type");
			if (next.getContent() instanceof LayoutAreaExtensionContent)
			{
				LayoutAreaExtensionContent extContent = (LayoutAreaExtensionContent) next.getContent();
				aWriter.setValue("layout-area");
				aWriter.endNode();
				aWriter.startNode("content");
				addString(aWriter, "resource", extContent.getResourceName());
				aWriter.endNode();
			}
			else if (next.getContent() instanceof PhysicalSupplementExtensionContent)
			{
				PhysicalSupplementExtensionContent extContent = (PhysicalSupplementExtensionContent) next.getContent();
				aWriter.setValue("physical-supplement");
				aWriter.endNode();
				aWriter.startNode("content");
				addString(aWriter, "condition", extContent.getCondition());
				addStrings(aWriter, "resources", "resource", extContent.getResources());
				addBoolean(aWriter, "optional", extContent.isOptional());
				aWriter.endNode();
			}
			else if (next.getContent() instanceof LogicalSupplementExtensionContent)
			{
				LogicalSupplementExtensionContent extContent = (LogicalSupplementExtensionContent) next.getContent();
				aWriter.setValue("logical-supplement");
				aWriter.endNode();
				aWriter.startNode("content");
				addString(aWriter, "condition", extContent.getCondition());
				addStrings(aWriter, "resources", "resource", extContent.getResources());
				addBoolean(aWriter, "optional", extContent.isOptional());
				aWriter.endNode();
			}
			else if (next.getContent() instanceof WhitespaceExtensionContent)
			{
				// Whitespace content writes the two enum locations and the part names after
				// condition and resources; unmarshal reads them back in exactly this order.
				WhitespaceExtensionContent extContent = (WhitespaceExtensionContent) next.getContent();
				aWriter.setValue("whitespace");
				aWriter.endNode();
				aWriter.startNode("content");
				addString(aWriter, "condition", extContent.getCondition());
				addStrings(aWriter, "resources", "resource", extContent.getResources());
				addEnum(aWriter, "page-location", extContent.getPageLocation());
				addEnum(aWriter, "location", extContent.getLocation());
				addStrings(aWriter, "partnames", "partname", extContent.getPartNames());
				aWriter.endNode();
			}
			else
			{
				// Any other content class is written as type unknown with an empty content node;
				// unmarshal throws on that type, so such an extension cannot be read back.
				aWriter.setValue("unknown");
				aWriter.endNode();
				aWriter.startNode("content");
				aWriter.endNode();
			}
			// Targets come after content inside each extension node, which is why unmarshal reads
			// them only after the type branch has moved back up.
			addStrings(aWriter, "targets", "target", next.getTargets());
			aWriter.endNode();
		}
		aWriter.endNode();
		// Written as a sibling after the extensions node, not inside it.
		addBoolean(aWriter, "resourceOverrideAllowed", content.isResourceOverrideAllowed());
	}

	@Override
	public Object unmarshal(
		HierarchicalStreamReader aReader,
		UnmarshallingContext aContext)
	{
		RSSchemaContent content = new RSSchemaContent();
		List<RSExtension < ? extends RSExtensionContent>> extensions = new ArrayList< RSExtension < ? extends RSExtensionContent>>();
		// Steps into the extensions node; each loop pass then steps into one extension node and
		// leaves it again at the end.
		aReader.moveDown();
		while (aReader.hasMoreChildren())
		{
			aReader.moveDown();
			String name = getString(aReader);
			// The type node is read directly with moveDown, getValue and moveUp because its text
			// decides which branch parses the content node that follows.
			aReader.moveDown();
			String type = aReader.getValue();
			aReader.moveUp();
			// Stays null when no branch matches, which triggers the exception below; one extension
			// with unrecognised type text, such as unknown, ends the whole import.
			RSExtension<? extends RSExtensionContent> extension = null;
			if ("layout-area".equals(type))
			{
				RSExtension<LayoutAreaExtensionContent> layoutAreaExtension = new RSExtension<LayoutAreaExtensionContent>();
				extension = layoutAreaExtension;
				layoutAreaExtension.setContent(new LayoutAreaExtensionContent());
				aReader.moveDown();
				layoutAreaExtension.getContent().setResourceName(getString(aReader, true, "a resource in extension[" + name + "]"));
				aReader.moveUp();
			}
			else if ("physical-supplement".equals(type))
			{
				RSExtension<PhysicalSupplementExtensionContent> physicalSupplementExtension = new RSExtension<PhysicalSupplementExtensionContent>();
				extension = physicalSupplementExtension;
				physicalSupplementExtension.setContent(new PhysicalSupplementExtensionContent());
				aReader.moveDown();
				// Condition, resources and optional are read in the order marshal wrote them; the
				// resources read gets a message naming the extension, for example a resource in
				// extension[footer].
				physicalSupplementExtension.getContent().setCondition(getString(aReader));
				physicalSupplementExtension.getContent().setResources(getStrings(aReader, true, "a resource in extension[" + name + "]"));
				physicalSupplementExtension.getContent().setOptional(getBoolean(aReader));
				aReader.moveUp();
			}
			else if ("logical-supplement".equals(type))
			{
				RSExtension<LogicalSupplementExtensionContent> logicalSupplementExtension = new RSExtension<LogicalSupplementExtensionContent>();
				extension = logicalSupplementExtension;
				logicalSupplementExtension.setContent(new LogicalSupplementExtensionContent());
				aReader.moveDown();
				logicalSupplementExtension.getContent().setCondition(getString(aReader));
				logicalSupplementExtension.getContent().setResources(getStrings(aReader, true, "a resource in extension[" + name + "]"));
				logicalSupplementExtension.getContent().setOptional(getBoolean(aReader));
				aReader.moveUp();
			}
			else if ("whitespace".equals(type))
			{
				RSExtension<WhitespaceExtensionContent> whitespaceExtension = new RSExtension<WhitespaceExtensionContent>();
				extension = whitespaceExtension;
				whitespaceExtension.setContent(new WhitespaceExtensionContent());
				aReader.moveDown();
				whitespaceExtension.getContent().setCondition(getString(aReader));
				whitespaceExtension.getContent().setResources(getStrings(aReader, true, "a resource in extension[" + name + "]"));
				// The concrete enum classes are passed so the stored text can be mapped back to
				// page-location and location values.
				whitespaceExtension.getContent().setPageLocation(getEnum(aReader, RSWhiteSpacePageLocation.class));
				whitespaceExtension.getContent().setLocation(getEnum(aReader, RSWhiteSpaceLocation.class));
				whitespaceExtension.getContent().setPartNames(getStrings(aReader));
				aReader.moveUp();
			}
			if (extension == null)
			{
				throw new RuntimeException("unknown extension type[" + type + "]");
			}
			extension.setName(name);
			// Targets go into a HashSet, so duplicates collapse and file order is lost: targets a,
			// b, a become the set {a, b}.
			extension.setTargets(new HashSet<String>(getStrings(aReader)));
			aReader.moveUp();
			extensions.add(extension);
		}
		// Back at the content level, where the resourceOverrideAllowed node follows the extensions
		// node.
		aReader.moveUp();
		content.setExtensions(extensions);
		try
		{
			// A RuntimeException from this read is logged rather than thrown, so the content is
			// still returned, with whatever override flag the new RSSchemaContent already holds.
			content.setResourceOverrideAllowed(getBoolean(aReader));
		}
		catch (RuntimeException rtex)
		{
			log.warn("resource-override-allowed cannot be imported -> set to false ", rtex);
		}
		return content;
	}
}
