/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler.language;

import java.util.LinkedHashMap;
import java.util.Map;

import net.rcml.core.RCMLException;
import net.rcml.core.element.ElementType;

/**
 * A named set of element types. The root tag is the document element that a script written in
 * this language starts with.
 */
public class Language {
	private final String name;
	private final String rootTag;
	private final Map<String, ElementType> elements = new LinkedHashMap<String, ElementType>();

	Language(String aName, String aRootTag) {
		name = aName;
		rootTag = aRootTag;
	}

	public String getName() {
		return name;
	}

	public String getRootTag() {
		return rootTag;
	}

	public synchronized void registerElement(ElementType aType) throws RCMLException {
		if (elements.containsKey(aType.getTagName())) {
			throw new RCMLException("element <" + aType.getTagName() + "> is already registered in language " + name);
		}
		elements.put(aType.getTagName(), aType);
	}

	public synchronized ElementType getElementType(String aTagName) {
		return elements.get(aTagName);
	}
}
