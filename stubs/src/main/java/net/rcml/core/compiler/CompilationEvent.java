/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

/**
 * A compile error reported to the listener: where and what.
 */
public class CompilationEvent {
	private final String source;
	private final String message;

	public CompilationEvent(String aSource, String aMessage) {
		source = aSource;
		message = aMessage;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "RCML compile error in " + source + ": " + message;
	}
}
