/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

import java.net.URL;

import net.rcml.core.common.xml.RCMLElement;

public interface Compiler {

	/**
	 * Parses a script document and compiles the children of its root element.
	 */
	CompilerOutput compile(URL aDocument) throws RCMLCompilerException;

	/**
	 * Compiles the child elements of an element.
	 */
	CompilerOutput compile(RCMLElement aElement) throws RCMLCompilerException;
}
