/*
 * Stand-in for the RCML process-language runtime, which no registry serves: a small compiler and
 * interpreter with only the members the OMS worker calls. Expressions run through Rhino.
 */
package net.rcml.core.compiler;

import net.rcml.core.RCMLException;

public class RCMLCompilerException extends RCMLException {
	private static final long serialVersionUID = 1L;

	public RCMLCompilerException(String aMessage) {
		super(aMessage);
	}

	public RCMLCompilerException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
}
