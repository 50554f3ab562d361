/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.element;

import net.rcml.core.common.AbstractElementCompiler;

/**
 * A tag of a language and the compiler of its elements.
 */
public class ElementType {
	private final String tagName;
	private final AbstractElementCompiler compiler;

	public ElementType(String aTagName, AbstractElementCompiler aCompiler) {
		tagName = aTagName;
		compiler = aCompiler;
	}

	public String getTagName() {
		return tagName;
	}

	public AbstractElementCompiler getCompiler() {
		return compiler;
	}
}
