/*
 * Turns XDP elements into page and extension-point data on a revision's content. handlePageArea
 * appends a new page. handleMedium and handleField write to the page added last, so a pageArea
 * must have been handled first. Attribute names are matched case-insensitively, and sizes go
 * through DimensionUtil.getMMWithoutDimension.
 */
package de.welreren.rs.workspace.service.txform;

import de.welreren.rs.workspace.api.RSExtensionPoint;
import de.welreren.rs.workspace.api.RSRevision;
import de.welreren.rs.workspace.api.RSTXFormPage;
import de.welreren.rs.workspace.api.extensionpoint.LayoutAreaExtensionPointContent;
import de.welreren.rs.workspace.api.txform.RSTXFormContent;
import de.welreren.rs.workspace.util.DimensionUtil;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.ProcessingInstruction;

public class XDPParserHandler {

	@SuppressWarnings("unchecked")
	public void handlePageArea(Element element, RSRevision<RSTXFormContent> _revision) {
		// The page is added even without a name attribute; its name is then simply left unset.
		RSTXFormPage txformPage = new RSTXFormPage();
		Iterator<Attribute> attrIter = element.attributeIterator();
		while (attrIter.hasNext()) {
			Attribute attr = attrIter.next();
			if (attr.getName().equalsIgnoreCase("name")) {
				txformPage.setName(attr.getValue());
			}
		}
		_revision.getContent().addPage(txformPage);	
	}

	@SuppressWarnings("unchecked")
	public void handleMedium(Element element, RSRevision<RSTXFormContent> _revision) {
		RSTXFormPage txformPage = _revision.getContent().getLastTxformPage();

		// Only an orientation of "landscape" (any case) counts as landscape; a missing or other
		// value keeps portrait.
		boolean orientation = false; 
		Attribute orientAttr = (Attribute) element.selectSingleNode("@orientation");
		if (null != orientAttr) {
			orientation = orientAttr.getValue().equalsIgnoreCase("landscape");			
		}
		Iterator<Attribute> attrIter = element.attributeIterator();
		while (attrIter.hasNext()) {
			Attribute attr = attrIter.next();
			// Portrait maps long to height and short to width; landscape swaps them. Example:
			// long="297mm", short="210mm" with landscape gives width from 297mm and height from
			// 210mm.
			if (attr.getName().equalsIgnoreCase("long")) {
				if (!orientation) {
					txformPage.setHeight(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				} else {
					txformPage.setWidth(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				}
			} else if (attr.getName().equalsIgnoreCase("short")) {
				if (!orientation) {
					txformPage.setWidth(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				} else {
					txformPage.setHeight(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void handleField(Element element, RSRevision<RSTXFormContent> _revision) {
		RSExtensionPoint<LayoutAreaExtensionPointContent> extensionPoint = new RSExtensionPoint<LayoutAreaExtensionPointContent>();
		extensionPoint.setContent(new LayoutAreaExtensionPointContent());

		// check OMS
		ProcessingInstruction pi = (ProcessingInstruction) element.selectSingleNode("*[name()='ui']/processing-instruction()");
		if (pi != null && pi.getTarget().equalsIgnoreCase("omsTpl")) {

			// field definition
			Iterator<Attribute> attrIter = element.attributeIterator();
			while (attrIter.hasNext()) {
				Attribute attr = attrIter.next();
				if (attr.getName().equalsIgnoreCase("name")) {
					extensionPoint.setName(attr.getValue());
				} else if (attr.getName().equalsIgnoreCase("x")) {
					extensionPoint.getContent().setX(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				} else if (attr.getName().equalsIgnoreCase("y")) {
					extensionPoint.getContent().setY(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				} else if (attr.getName().equalsIgnoreCase("w")) {
					extensionPoint.getContent().setWidth(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				} else if (attr.getName().equalsIgnoreCase("h")) {
					extensionPoint.getContent().setHeight(DimensionUtil.getMMWithoutDimension(attr.getValue()));
				}
			}

			// look if parent is not subform
			String uniquePath = element.getUniquePath();
			// Finds the second-to-last slash to cut the parent and element from the unique path.
			// Example: "/xdp/template/subform/field" gives "/subform/field", which is skipped;
			// "/xdp/template/pageArea/field" gives "/pageArea/field", which is added.
			int parentBegin = uniquePath.lastIndexOf("/", uniquePath.lastIndexOf("/") - 1);
			String restString = uniquePath.substring(parentBegin, uniquePath.length());

			// This is a text match, so any parent whose name contains "subform" excludes the
			// field.
			if (restString.indexOf("subform") == -1) {
				_revision.getContent().getLastTxformPage().addExtensionPoint(extensionPoint);
			}
		}
	}

	/**
	 * Does nothing, but the parser still stops descending at a variables element.
	 */
	public void handleVariables(Element element, RSRevision<RSTXFormContent> _revision) {
		
	}
}
