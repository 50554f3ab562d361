/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

public interface CompilerListener {
	void onCompilationEvent(CompilationEvent aEvent);
}
