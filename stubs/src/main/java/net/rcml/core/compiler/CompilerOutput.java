/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

import java.util.ArrayList;
import java.util.List;

import net.rcml.core.common.AbstractElementCompiler.AbstractCompiledElement;

/**
 * The compiled elements of a document or of an element's body, in their order.
 */
public class CompilerOutput {
	private final List<AbstractCompiledElement> elements = new ArrayList<AbstractCompiledElement>();

	void add(AbstractCompiledElement aElement) {
		elements.add(aElement);
	}

	public List<AbstractCompiledElement> getElements() {
		return elements;
	}
}
