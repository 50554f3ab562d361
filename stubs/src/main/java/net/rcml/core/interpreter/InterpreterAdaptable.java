/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.interpreter;

/**
 * What the caller of a run hands to the elements: an object of the asked type, or null.
 */
public interface InterpreterAdaptable {
	@SuppressWarnings("rawtypes")
	Object getAdapter(Class aAdapter);
}
