/*
 * Writes RSResource objects as XStream output for the rw production format. marshal writes id,
 * description and parent, then a resType node whose value depends on the runtime class of the
 * content, then a content node for that class. Properties come last. The resType node is always
 * closed before any content node is opened, so the type is a leaf value and the content is its
 * sibling. Logical supplements get the most structure: every page gets a generated background
 * layout area placed ahead of its own areas. The converter only writes; unmarshal returns null.
 */
package de.welreren.rs.workspace.service.production.builder.rw;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import de.welreren.rs.core.api.RSException;
import de.welreren.rs.core.xstream.AbstractConverter;
import de.welreren.rs.workspace.api.RSDimension;
import de.welreren.rs.workspace.api.RSLayoutArea;
import de.welreren.rs.workspace.api.RSLocation;
import de.welreren.rs.workspace.api.RSResource;
import de.welreren.rs.workspace.api.resource.BinaryResourceContent;
import de.welreren.rs.workspace.api.resource.LogicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.PhysicalSupplementResourceContent;
import de.welreren.rs.workspace.api.resource.RichTextResourceContent;
import de.welreren.rs.workspace.api.resource.RuleResourceContent;
import de.welreren.rs.workspace.api.resource.VariableResourceContent;
import de.welreren.rs.workspace.api.resource.WhitespaceResourceContent;
import de.welreren.rs.workspace.api.resource.supplement.LogicalSupplementPage;

import java.util.ArrayList;
import java.util.List;

public class RWResourceConverter extends AbstractConverter
{
	/**
	 * Written as resType for null content and for content classes that no branch matches; no
	 * content node follows in that case.
	 */
	private static final String UNKNOWN_TYPE = "unknown";
	/**
	 * Appended directly to raw dimension and location values, so a width of 210 is written as
	 * "210mm".
	 */
	private static final String LENGTH_DIMENSION = "mm";

	public boolean canConvert(@SuppressWarnings("rawtypes") Class clazz)
	{
		return clazz.equals(RSResource.class);
	}

	public void marshal(Object aValue, HierarchicalStreamWriter aWriter, MarshallingContext aContext)
	{
		RSResource<?> resource = (RSResource<?>) aValue;

		// Simple fields go first, and properties are added at the very end after the type-specific
		// content.
		this.addString(aWriter, "id", resource.getName());
		this.addString(aWriter, "description", resource.getDescription());
		this.addString(aWriter, "parent", resource.getParent());

		aWriter.startNode("resType");
		if ((resource.getContent() != null))
		{
			// VariableResourceContent
			if ((resource.getContent() instanceof VariableResourceContent))
			{
				aWriter.setValue("variable");
				aWriter.endNode();

				// Variable content is not written here but passed to the marshalling context under
				// a content node.
				this.addDefault(aWriter, aContext, "content", resource.getContent());
			}
			// RichTextResourceContent
			else if ((resource.getContent() instanceof RichTextResourceContent))
			{
				aWriter.setValue("variable");
				aWriter.endNode();

				this.addDefault(aWriter, aContext, "content", resource.getContent());
			}
			// RuleResourceContent
			else if ((resource.getContent() instanceof RuleResourceContent))
			{
				aWriter.setValue("rule");
				aWriter.endNode();

				if ((resource.getContent() != null))
				{
					aWriter.startNode("content");
					// Columns and lines go into separate set nodes; the rule column and line
					// converters write the elements themselves.
					this.addDefaultCollection(aWriter, aContext, "columnSet", "column", ((RuleResourceContent) resource.getContent()).getColumns());
					this.addDefaultCollection(aWriter, aContext, "rowSet", "row", ((RuleResourceContent) resource.getContent()).getLines());
					aWriter.endNode();
				}
			}
			// BinaryResourceContent
			else if ((resource.getContent() instanceof BinaryResourceContent))
			{
				aWriter.setValue("binary");
				aWriter.endNode();

				aWriter.startNode("content");
				String dataType = ((BinaryResourceContent) resource.getContent()).getDataType();
				this.addAttribute(aWriter, "type", dataType);
				// The href points to a relative resources folder, and the file name is the
				// resource name plus whatever ending RWBinaryResourceUtil returns for the MIME
				// type.
				this.addAttribute(aWriter, "href", "file:///./resources/" + resource.getName() + RWBinaryResourceUtil.getFileEndingFromMimeType(dataType));
				aWriter.endNode();
			}
			// PhysicalSupplementResourceContent
			else if ((resource.getContent() instanceof PhysicalSupplementResourceContent))
			{
				aWriter.setValue("physicalSupplement");
				aWriter.endNode();

				PhysicalSupplementResourceContent content = (PhysicalSupplementResourceContent) resource.getContent();
				aWriter.startNode("content");
				this.addDefault(aWriter, aContext, "medium", content.getMaterial());
				aWriter.endNode();
			}
			// LogicalSupplementResourceContent
			else if ((resource.getContent() instanceof LogicalSupplementResourceContent))
			{
				aWriter.setValue("logicalSupplement");
				aWriter.endNode();

				LogicalSupplementResourceContent content = (LogicalSupplementResourceContent) resource.getContent();
				aWriter.startNode("content");
				this.addDefault(aWriter, aContext, "medium", content.getMaterial());
				aWriter.startNode("pageSet");

				// The pageSet attributes must be added before any page child node is started.
				this.addAttribute(aWriter, "printMode", content.getPrintMode().toString());
				this.addAttribute(aWriter, "startsOnFrontPage", String.valueOf(content.isStartsOnFrontPage()));

				// Pages
				for (LogicalSupplementPage next : content.getPages())
				{
					aWriter.startNode("page");
					this.addAttribute(aWriter, "name", next.getName());
					// A page without an orientation passes null as the attribute value.
					this.addAttribute(aWriter, "orientation", ((next.getOrientation() != null) ? next.getOrientation().toString() : null));
					try
					{
						int finishing = next.getConvertedFinishing();
						// A negative converted finishing means no finishing, so the attribute is
						// left out.
						if (finishing >= 0)
						{
							this.addAttribute(aWriter, "finishing", String.valueOf(finishing));
						}
					}
					catch (RSException e)
					{
						// marshal cannot throw the checked RSException, so a failed finishing
						// lookup is rethrown unchecked and aborts the whole write.
						throw new RuntimeException("error in finishing-conversion", e);
					}
					aWriter.startNode("layoutAreaSet");
					// LayoutArea der Seite
					{
						// The background area covers the whole medium: it takes the material's
						// width and height, sits at 0/0, is locked and visible, uses the page's
						// background resource, and has zIndex 0.
						RSLayoutArea bgArea = new RSLayoutArea();
						bgArea.setDimension
						(
							new RSDimension()
								.width(String.valueOf(content.getMaterial().getDimension().getWidth()))
								.height(String.valueOf(content.getMaterial().getDimension().getHeight()))
						);
						bgArea.setLocation(new RSLocation().x("0").y("0"));
						bgArea.setLocked(true);
						bgArea.setResource(next.getBackGroundResource());
						bgArea.setVisible(true);
						bgArea.setZIndex(0);
						int cnt = 0;
						boolean valid = false;
						// ein name muss gesetzt werden, um hintergrund-LayoutArea zu erzeugen, der nicht mit existierendem
						// Namen kollidiert und in Liste einzufuegen waere ...
						while (!valid)
						{
							String tryName = "background-layout-area" + cnt;
							valid = true;
							for (RSLayoutArea nextArea : next.getLayoutAreas())
							{
								if (tryName.equals(nextArea.getName()))
								{
									valid = false;
									break;
								}
							}
							bgArea.setName(tryName);
							cnt++;
						}
						// The background area is placed only in this local list, not in the page,
						// so it appears first in the output but the page object itself is not
						// changed.
						List<RSLayoutArea> newAreas = new ArrayList<RSLayoutArea>();
						newAreas.add(bgArea);
						newAreas.addAll(next.getLayoutAreasSortedByZIndex());

						for (RSLayoutArea area : newAreas)
						{
							aWriter.startNode("layoutArea");
							this.addAttribute(aWriter, "name", area.getName());
							// Areas without a dimension or location simply omit w/h or x/y.
							if ((area.getDimension() != null))
							{
								this.addAttribute(aWriter, "w", area.getDimension().getWidth() + LENGTH_DIMENSION);
								this.addAttribute(aWriter, "h", area.getDimension().getHeight() + LENGTH_DIMENSION);
							}
							if ((area.getLocation() != null))
							{
								this.addAttribute(aWriter, "x", area.getLocation().getX() + LENGTH_DIMENSION);
								this.addAttribute(aWriter, "y", area.getLocation().getY() + LENGTH_DIMENSION);
							}
							this.addAttribute(aWriter, "zIndex", String.valueOf(area.getZIndex()));
							this.addAttribute(aWriter, "visible", String.valueOf(area.isVisible()));

							this.addString(aWriter, "resource", area.getResource());

							aWriter.endNode();
						}
					}
					// Closes layoutAreaSet, then the page.
					aWriter.endNode();
					aWriter.endNode();
				}
				// Closes pageSet, then content.
				aWriter.endNode();
				aWriter.endNode();
			}
			// WhitespaceResourceContent
			else if ((resource.getContent() instanceof WhitespaceResourceContent))
			{
				aWriter.setValue("whitespace");
				aWriter.endNode();

				WhitespaceResourceContent content = (WhitespaceResourceContent) resource.getContent();

				aWriter.startNode("content");
				// Whitespace content is written as a single layout area named after the resource
				// itself, with no position.
				aWriter.startNode("layoutArea");
				this.addAttribute(aWriter, "name", resource.getName());
				if ((content.getDimension() != null))
				{
					this.addAttribute(aWriter, "w", content.getDimension().getWidth() + LENGTH_DIMENSION);
					this.addAttribute(aWriter, "h", content.getDimension().getHeight() + LENGTH_DIMENSION);
				}
				if ((content.getResource() != null))
				{
					// The nested resource is written only when present, as a content string inside
					// a resource node.
					aWriter.startNode("resource");
					this.addString(aWriter, "content", content.getResource());
					aWriter.endNode();
				}
				aWriter.endNode();
				aWriter.endNode();
			}
			else
			{
				aWriter.setValue(UNKNOWN_TYPE);
				aWriter.endNode();
			}
		}
		else
		{
			aWriter.setValue(UNKNOWN_TYPE);
			aWriter.endNode();
		}

		this.addProperties(aWriter, resource.getProperties());
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		return null;
	}

}
