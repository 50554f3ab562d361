/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.common.xml;

import java.util.ArrayList;
import java.util.List;

import net.rcml.core.compiler.RCMLCompilerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of a script document.
 */
public class RCMLElement {
	private final Element element;

	public RCMLElement(Element aElement) {
		element = aElement;
	}

	public String getName() {
		return element.getTagName();
	}

	/**
	 * The element's text, trimmed.
	 */
	public String getText() {
		return element.getTextContent().trim();
	}

	/**
	 * The attribute, or null when the element has none of that name.
	 */
	public RCMLAttribute attribute(String aName) {
		return element.hasAttribute(aName) ? new RCMLAttribute(aName, element.getAttribute(aName)) : null;
	}

	public RCMLAttribute requiredAttribute(String aName) throws RCMLCompilerException {
		RCMLAttribute attribute = attribute(aName);
		if (attribute == null) {
			throw new RCMLCompilerException("element <" + getName() + "> needs the attribute '" + aName + "'");
		}
		return attribute;
	}

	/**
	 * The child elements, all of them with a null name.
	 */
	public List<RCMLElement> elements(String aName) {
		List<RCMLElement> result = new ArrayList<RCMLElement>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (aName == null || aName.equals(((Element) n).getTagName()))) {
				result.add(new RCMLElement((Element) n));
			}
		}
		return result;
	}

	/**
	 * The first child of that name, or null.
	 */
	public RCMLElement element(String aName) {
		List<RCMLElement> found = elements(aName);
		return found.isEmpty() ? null : found.get(0);
	}

	public RCMLElement requiredElement(String aName) throws RCMLCompilerException {
		RCMLElement child = element(aName);
		if (child == null) {
			throw new RCMLCompilerException("element <" + getName() + "> needs the child <" + aName + ">");
		}
		return child;
	}
}
